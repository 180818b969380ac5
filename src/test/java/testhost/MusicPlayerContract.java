package testhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testhost.UnityHost.idleUntil;

import android.app.Service;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

/** What both media3 music players do, run through Main as Unity calls it. */
public abstract class MusicPlayerContract {
    /**
     * JUnit creates and deletes this folder around each test, so track files never outlive one
     * test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    protected UnityMusicPlayer main;
    protected String one;
    protected String two;

    protected abstract Class<?> mainClass();

    protected abstract Class<? extends Service> serviceClass();

    @Before
    public void setUp() throws Exception {
        UnityHost.start();
        main = UnityMusicPlayer.create(mainClass());
        // The tracks run 3 s and 2 s, so the current track can be told apart by its duration.
        one = file("one.wav", UnityHost.wav(3));
        two = file("two.wav", UnityHost.wav(2));
    }

    @After
    public void tearDown() {
        main.release();
        UnityHost.idle(100);
    }

    protected String file(String name, byte[] bytes) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file).toString();
    }

    protected void startPlayer() {
        main.initialize();
        UnityMusicPlayer.startService(serviceClass());
        main.createPlayer();
    }

    /**
     * Before the service runs, each call is ignored and getters return defaults: index 0, not
     * playing, duration 0, volume 1, shuffle off. initialize alone does not count as initialized;
     * starting the service does.
     */
    @Test
    public void beforeInitializeEveryCallIsANoOp() throws Exception {
        main.play();
        main.seekTo(1000);
        main.setVolume(0.3f);
        assertFalse(main.isInitialized());
        assertEquals(0, main.getCurrentMediaItemIndex());
        assertFalse(main.isPlaying());
        assertEquals(0, main.getDuration());
        assertEquals(1f, main.getVolume(), 0f);
        assertFalse(main.getShuffleMode());
        main.initialize();
        assertFalse(main.isInitialized());
        UnityMusicPlayer.startService(serviceClass());
        assertTrue(main.isInitialized());
        ((Service) UnityMusicPlayer.serviceInstance(serviceClass())).onTaskRemoved(null);
    }

    @Test
    public void playsTracksAndMovesWithinThePlaylist() {
        startPlayer();
        main.addMediaItem(one, "One", "A", "", 0);
        main.addMediaItem(two, "Two", "B", "", 1);
        main.prepare();
        main.play();
        assertTrue(idleUntil(main::isPlaying, 20000));
        assertEquals(3000, main.getDuration());
        assertEquals(0, main.getCurrentMediaItemIndex());
        // Moving stops at the ends: previous on the first track stays at 0, and next on the last
        // track stays at 1.
        main.previous();
        assertEquals(0, main.getCurrentMediaItemIndex());
        main.next();
        assertEquals(1, main.getCurrentMediaItemIndex());
        main.next();
        assertEquals(1, main.getCurrentMediaItemIndex());
        main.previous();
        main.playAtIndex(1);
        assertEquals(1, main.getCurrentMediaItemIndex());
        // The second track's 2000 ms duration shows the player really moved to it.
        assertTrue(idleUntil(() -> main.isPlaying() && main.getDuration() == 2000, 20000));
    }

    @Test
    public void seekVolumeShuffleAndRepeatReadBackWhatWasSet() {
        startPlayer();
        main.addMediaItem(one, "One", "A", "", 0);
        main.prepare();
        assertTrue(idleUntil(() -> main.getDuration() > 0, 20000));
        main.seekTo(1500);
        assertEquals(1500, main.getCurrentPosition());
        // Seeks past the 3000 ms duration or below zero are ignored, so the position stays at
        // 1500.
        main.seekTo(5000);
        main.seekTo(-1);
        assertEquals(1500, main.getCurrentPosition());
        main.setVolume(0.5f);
        assertEquals(0.5f, main.getVolume(), 0f);
        main.setShuffleMode(true);
        assertTrue(main.getShuffleMode());
        main.setRepeatMode(2);
        assertEquals(2, main.getRepeatMode());
    }

    @Test
    public void releaseClearsTheServiceAndLaterCallsFallBack() throws Exception {
        startPlayer();
        main.addMediaItem(one, "One", "A", "", 0);
        main.prepare();
        main.play();
        assertTrue(idleUntil(main::isPlaying, 20000));
        main.release();
        // Release clears the service's instance, after which getters fall back to their defaults.
        assertNull(UnityMusicPlayer.serviceInstance(serviceClass()));
        assertFalse(main.isPlaying());
        assertEquals(0, main.getDuration());
        assertEquals(1f, main.getVolume(), 0f);
    }
}
