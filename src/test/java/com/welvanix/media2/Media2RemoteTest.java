/*
 * Tests Media2's remote streaming path, where ExoPlayer fetches two three-second WAV tracks from a
 * local FileServer, and checks what Unity receives through its listener messages. Each test starts
 * a fresh host with UnityHost.start, builds a playlist of server URLs and creates Media2 through
 * createMedia2. Tests then step the main looper with idle or idleUntil while ExoPlayer's playback
 * thread runs for real. Some tests read the private ExoPlayer out of Media2 to check transport,
 * fades and errors directly. tearDown releases Media2 and idles the looper before stopping the
 * server, so playback ends before the server goes away.
 */
package com.welvanix.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.UnityHost.*;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.unity3d.player.UnityPlayer;
import com.welvanix.media2.players.RemotePlayer;
import com.welvanix.media2.service.MediaBrowserService;
import com.welvanix.tools.unity.PlayerPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.FileServer;

import java.lang.reflect.Field;

/** Media2's remote streaming (uriPathType 1) with ExoPlayer against a local web server. */
@RunWith(RobolectricTestRunner.class)
public class Media2RemoteTest {
    private FileServer server;
    private String twoTracks;

    @Before
    public void setUp() throws Exception {
        start();
        server = new FileServer();
        twoTracks = playlist(1, track("One", "A", server.put("/one.wav", wav(3))), track("Two", "B", server.put("/two.wav", wav(3))));
    }

    @After
    public void tearDown() {
        Media2.getInstance().release();
        idle(100);
        server.close();
    }

    /**
     * Reads Media2's private player field by reflection and returns the ExoPlayer held by the
     * RemotePlayer. The cast throws ClassCastException if Media2 holds any other player type.
     */
    static ExoPlayer exo(Media2 media2) throws Exception {
        Field player = Media2.class.getDeclaredField("player");
        player.setAccessible(true);
        return ((RemotePlayer) player.get(media2)).player;
    }

    @Test
    public void createPreparesPlaysAndPostsTheNotification() throws Exception {
        Media2 media2 = createMedia2(true, 0, twoTracks);
        assertTrue(idleUntil(() -> messages().contains("ON_IS_PLAYING_CHANGED_TRUE"), 20000));
        assertTrue(messages().contains("ON_PREPARED"));
        assertTrue(media2.isPlaying());
        // The first read's result is not asserted. Only the read taken after idling the main
        // looper must equal the three seconds of the served WAV.
        media2.getDuration();
        idle(10);
        assertEquals(3f, media2.getDuration(), 0.01f);
        assertEquals(834, shadowOf(MediaBrowserService.getInstance()).getLastForegroundNotificationId());
    }

    private Media2 playing() {
        Media2 media2 = createMedia2(true, 0, twoTracks);
        assertTrue(idleUntil(media2::isPlaying, 20000));
        return media2;
    }

    @Test
    public void transportCallsReachExoPlayerThroughTheSession() throws Exception {
        Media2 media2 = playing();
        ExoPlayer exo = exo(media2);
        // Playback must first pass 1.5 s, so the check after pause and play (over 1000 ms) shows a
        // resume from that point rather than a restart from zero.
        assertTrue(idleUntil(() -> exo.getCurrentPosition() > 1500, 5000));
        media2.pause();
        assertTrue(idleUntil(() -> !exo.isPlaying(), 5000));
        assertFalse(media2.isPlaying());
        media2.play();
        assertTrue(idleUntil(exo::isPlaying, 5000));
        assertTrue(exo.getCurrentPosition() > 1000);
        // Media2 seeks in seconds while ExoPlayer reports milliseconds, so 2f must appear as a
        // position of at least 2000.
        media2.seekTo(2f);
        idle(50);
        assertTrue(exo.getCurrentPosition() >= 2000);
        media2.next();
        assertTrue(idleUntil(() -> exo.getCurrentMediaItemIndex() == 1, 5000));
        // Media2's own index is awaited separately because it may lag behind ExoPlayer's.
        assertTrue(idleUntil(() -> media2.getCurrentMediaItemIndex() == 1, 5000));
        // After stop, ExoPlayer sits in STATE_IDLE, and a later play must still bring playback
        // back.
        media2.stop();
        assertTrue(idleUntil(() -> exo.getPlaybackState() == Player.STATE_IDLE, 5000));
        assertFalse(media2.isPlaying());
        media2.play();
        assertTrue(idleUntil(media2::isPlaying, 5000));
    }

    @Test
    public void playWithIndexPlaysThatTrackToTheEnd() throws Exception {
        Media2 media2 = playing();
        ExoPlayer exo = exo(media2);
        media2.playWithIndex(1);
        assertTrue(idleUntil(() -> exo.getCurrentMediaItemIndex() == 1, 5000));
        assertTrue(idleUntil(media2::isPlaying, 5000));
        assertTrue(idleUntil(() -> messages().contains("ON_COMPLETE"), 20000));
    }

    @Test
    public void aMissingAddressIsReportedToUnity() {
        // The URL is built from a served path and then renamed, so the server has no entry for it
        // and answers 404.
        createMedia2(true, 0, playlist(1, track("Gone", "G", server.put("/x.wav", wav(1)).replace("x.wav", "gone.wav"))));
        assertTrue(idleUntil(() -> received().stream().anyMatch(m -> m.startsWith(LISTENER + ".UnityReceiveError: ")), 20000));
        // Besides some error arriving, the exact text Unity receives must be "Source error".
        assertTrue(received().contains(LISTENER + ".UnityReceiveError: Source error"));
    }

    @Test
    public void fadesRampTheVolumeOverTheirLength() throws Exception {
        Media2 media2 = playing();
        ExoPlayer exo = exo(media2);
        // A one-second fade-out is about halfway at 500 ms, so volume must lie between 0.3 and 0.7
        // with the player still active. At 1100 ms volume is 0 and the player is stopped
        // (STATE_IDLE). A one-second fade-in from there ends at full volume 1.
        media2.fadeOutCurrentMediaItem(1);
        idle(500);
        assertTrue(exo.getVolume() > 0.3f && exo.getVolume() < 0.7f);
        assertTrue(exo.getPlaybackState() != Player.STATE_IDLE);
        idle(600);
        assertEquals(0f, exo.getVolume(), 0f);
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
        media2.fadeInCurrentMediaItem(1);
        idle(500);
        assertTrue(exo.getVolume() > 0.3f && exo.getVolume() < 0.7f);
        idle(600);
        assertEquals(1f, exo.getVolume(), 0f);
    }

    @Test
    public void aLocalPlayerFadeOutStopsAfterItsLength() {
        // Uses the local-file playlist, so the fade runs on the local player rather than
        // ExoPlayer. A 0.5 s fade-out started straight after a fade-in still plays at 250 ms and
        // has stopped by 550 ms.
        Media2 media2 = createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        media2.fadeInCurrentMediaItem(0.5f);
        media2.fadeOutCurrentMediaItem(0.5f);
        idle(250);
        assertTrue(media2.isPlaying());
        idle(300);
        assertFalse(media2.isPlaying());
    }

    @Test
    public void aStreamThatCannotBePlayedIsReportedToUnity() {
        // Five thousand zero bytes are not a playable WAV, so any error text reaching Unity is
        // enough.
        createMedia2(true, 0, playlist(1, track("Noise", "N", server.put("/noise.wav", new byte[5000]))));
        assertTrue(idleUntil(() -> received().stream().anyMatch(m -> m.startsWith(LISTENER + ".UnityReceiveError: ")), 20000));
    }

    @Test
    public void backgroundControlsWithoutRemoteCommandsAreIgnored() {
        // Remote commands are turned off in the preferences before Media2 is created. Enabling
        // background controls afterwards must leave playback running.
        PlayerPrefs.SetInt(UnityPlayer.currentActivity, "USE_REMOTE_COMMANDS", 0);
        Media2 media2 = playing();
        media2.setBackgroundControlsEnabled(true);
        idle(100);
        assertTrue(media2.isPlaying());
    }
}
