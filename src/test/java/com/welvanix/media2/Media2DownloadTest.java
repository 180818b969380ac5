/*
 * Tests Media2's download mode against a local FileServer. A track missing from the external files
 * folder is fetched, written there and then played. A track already on disk is played without any
 * request, and a failed fetch reports an error to Unity instead of playing. Each test deletes
 * song.wav before and after, so no earlier download leaks into it.
 */
package com.welvanix.media2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testhost.UnityHost.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import testhost.FileServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** Media2's download mode (uriPathType 2) against a local web server. */
@RunWith(RobolectricTestRunner.class)
public class Media2DownloadTest {
    private FileServer server;
    private File folder;
    private final byte[] song = new byte[20000];

    @Before
    public void setUp() throws Exception {
        start();
        folder = externalFilesFolder();
        new File(folder, "song.wav").delete();
        server = new FileServer();
        // Fills the 20000 bytes with a counting pattern that wraps every 256 values, so a
        // truncated or reordered copy fails the byte-for-byte compare.
        for (int i = 0; i < song.length; i++) song[i] = (byte) i;
    }

    @After
    public void tearDown() {
        server.close();
        new File(folder, "song.wav").delete();
    }

    /**
     * Progress messages carry the file name and percent joined by an underscore, for example
     * song.wav_20; the listener prefix is stripped to leave that part.
     */
    private List<String> progress() {
        String prefix = LISTENER + ".UnityReceiveDownloadProgress: ";
        return received().stream().filter(m -> m.startsWith(prefix)).map(m -> m.substring(prefix.length()))
                .collect(Collectors.toList());
    }

    @Test
    public void aMissingTrackIsDownloadedThenPlayed() throws Exception {
        // MediaPlayer checks its states as a device does: a second prepareAsync would throw.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        String url = server.put("/music/song.wav", song);
        Media2 media2 = createMedia2(true, 0, playlist(2, track("Song", "S", url)));
        assertArrayEquals(song, Files.readAllBytes(new File(folder, "song.wav").toPath()));
        List<String> progress = progress();
        assertEquals("song.wav_20", progress.get(0));
        assertEquals("song.wav_100", progress.get(progress.size() - 1));
        // Exactly one ON_PREPARED is expected for the single track once its download has finished.
        assertEquals(1, messages().stream().filter("ON_PREPARED"::equals).count());
        assertTrue(media2.isPlaying());
    }

    @Test
    public void aTrackOnDiskIsPlayedWithoutARequest() throws Exception {
        Files.write(new File(folder, "song.wav").toPath(), song);
        String url = server.put("/music/song.wav", song);
        Media2 media2 = createMedia2(true, 0, playlist(2, track("Song", "S", url)));
        assertEquals(0, server.requests.get());
        assertTrue(media2.isPlaying());
    }

    @Test
    public void aFailedDownloadIsNotPlayed() {
        // The file is served as other.wav but the track points at song.wav, so the single request
        // gets a 404 and is not retried.
        String url = server.put("/music/other.wav", song).replace("other", "song");
        Media2 media2 = createMedia2(true, 0, playlist(2, track("Song", "S", url)));
        assertEquals(1, server.requests.get());
        assertFalse(messages().contains("ON_PREPARED"));
        assertFalse(media2.isPlaying());
        assertTrue(received().contains(LISTENER + ".UnityReceiveError: Server returned HTTP 404 Not Found"));
    }
}
