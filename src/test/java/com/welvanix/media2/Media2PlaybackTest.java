/*
 * Drives Media2 through a host activity and the bundled assets music/one.wav and music/two.wav,
 * each of which plays for about 3 s. Tests move time with idle and read what Unity was sent
 * through messages and received. Each assertion therefore follows a call plus enough idle time for
 * the player's posted work to run. TWO_TRACKS is shared with the other Media2 tests.
 */
package com.welvanix.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.UnityHost.*;

import com.welvanix.media2.service.MediaBrowserService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Media2PlaybackTest {
    /**
     * A playlist with uriPathType 0 and two asset tracks, titled One by A and Two by B.
     */
    static final String TWO_TRACKS = playlist(0, track("One", "A", "music/one.wav"), track("Two", "B", "music/two.wav"));

    @Before
    public void setUp() {
        start();
    }

    @Test
    public void createPreparesAndPlaysTheFirstTrack() {
        Media2 media2 = createMedia2(true, 0, TWO_TRACKS);
        List<String> messages = messages();
        // The first three messages arrive in this order: initialised, ready, then prepared.
        assertEquals(List.of("ON_INIT_CHANGED_TRUE", "ON_READY", "ON_PREPARED"), messages.subList(0, 3));
        assertTrue(media2.isPlaying());
        assertTrue(messages.contains("ON_IS_PLAYING_CHANGED_TRUE"));
        assertEquals(3f, media2.getDuration(), 0.001f);
        assertEquals(0, media2.getCurrentMediaItemIndex());
    }

    @Test
    public void emptyPlaylistLogsAnErrorAndBuildsNothing() {
        // A zero trackSize is rejected: an error is logged under the Media2 tag and no service
        // starts. Every getter returns zero or null, and the transport calls that follow neither
        // throw nor start playback.
        Media2 media2 = createMedia2(true, 0, "{\"trackSize\":0,\"uriPathType\":0}");
        assertTrue(ShadowLog.getLogsForTag("Media2").stream().anyMatch(l -> l.msg.startsWith("Empty playlist")));
        assertNull(MediaBrowserService.getInstance());
        assertFalse(media2.isPlaying());
        assertEquals(0f, media2.getDuration(), 0f);
        assertEquals(0f, media2.getVolume(), 0f);
        assertNull(media2.getShuffleOrder());
        assertNull(media2.retrieveMetadata(0));
        media2.play();
        media2.pause();
        media2.seekTo(1f);
        media2.next();
        media2.previous();
        media2.fastForward();
        media2.rewind();
        media2.stop();
        media2.release();
        assertFalse(media2.isPlaying());
    }

    @Test
    public void aMissingAssetIsReportedAndAnotherTrackStillPlays() {
        // The first track's asset does not exist, so its load fails with an error sent to Unity
        // and leaves the player idle with no duration.
        Media2 media2 = createMedia2(true, 0, playlist(0, track("Gone", "G", "music/gone.wav"), track("Two", "B", "music/two.wav")));
        assertTrue(received().stream().anyMatch(m -> m.startsWith(LISTENER + ".UnityReceiveError: ")));
        assertFalse(media2.isLoading());
        assertEquals(0f, media2.getDuration(), 0f);
        media2.playWithIndex(1);
        idle(500);
        assertTrue(media2.isPlaying());
    }

    @Test
    public void aCallMadeWhileLoadingRunsOnceTheTrackIsPrepared() {
        Media2 media2 = createMedia2(true, 0, TWO_TRACKS);
        media2.playWithIndex(1);
        // The seek arrives while track 1 is still loading and is held until the track is prepared.
        // The 2 s from the seek plus about 0.4 s played within the 500 ms idle gives 2.4.
        media2.seekTo(2f);
        idle(500);
        assertEquals(2.4f, media2.getCurrentPosition(), 0.1f);
        // The held seek is used up once, so returning to track 0 starts near 0 again.
        media2.playWithIndex(0);
        idle(500);
        assertEquals("the seek is not made again", 0.4f, media2.getCurrentPosition(), 0.1f);
    }

    @Test
    public void transportCallsReachTheLocalPlayer() {
        Media2 media2 = createMedia2(true, 0, TWO_TRACKS);
        media2.pause();
        idle(100);
        assertFalse(media2.isPlaying());
        assertTrue(messages().contains("ON_IS_PLAYING_CHANGED_FALSE"));
        media2.seekTo(1.5f);
        media2.play();
        idle(100);
        assertTrue(media2.isPlaying());
        // The 1.5 s from the seek plus 0.1 s of play during the 100 ms idle gives 1.6.
        assertEquals(1.6f, media2.getCurrentPosition(), 0.05f);
        media2.stop();
        idle(100);
        assertFalse(media2.isPlaying());
    }

    @Test
    public void skippingFollowsTheRepeatMode() {
        Media2 media2 = createMedia2(true, 0, TWO_TRACKS);
        media2.next();
        idle(500);
        assertEquals(1, media2.getCurrentMediaItemIndex());
        assertTrue(media2.isPlaying());
        media2.next();
        idle(500);
        assertEquals("repeat off: the last track stays", 1, media2.getCurrentMediaItemIndex());
        media2.setRepeatMode(2);
        media2.next();
        idle(500);
        assertEquals("repeat all wraps", 0, media2.getCurrentMediaItemIndex());
        media2.previous();
        idle(500);
        assertEquals(1, media2.getCurrentMediaItemIndex());
        // Letting 1.5 s pass puts playback beyond one second, where previous restarts the current
        // track instead of stepping back.
        idle(1500);
        media2.previous();
        idle(500);
        assertEquals("past a second, previous restarts the track", 1, media2.getCurrentMediaItemIndex());
        assertTrue(media2.getCurrentPosition() < 1f);
        media2.playWithIndex(0);
        idle(500);
        assertEquals(0, media2.getCurrentMediaItemIndex());
        assertTrue(media2.isPlaying());
    }

    @Test
    public void fastForwardAndRewindSeekByTheIncrement() {
        // Sixty-second media leaves room for a 10 s jump forward without reaching the end of a
        // track.
        mediaDuration(60000);
        Media2 media2 = createMedia2(true, 0, TWO_TRACKS);
        media2.fastForward();
        idle(100);
        assertEquals(10.5f, media2.getCurrentPosition(), 0.1f);
        idle(2000);
        // At about 10.5 + 2.0 = 12.5 s the rewind goes back 10 s to 2.5, and the 100 ms idle
        // brings it to 2.6; the index stays 0.
        media2.rewind();
        idle(100);
        assertEquals(2.6f, media2.getCurrentPosition(), 0.1f);
        assertEquals(0, media2.getCurrentMediaItemIndex());
    }

    @Test
    public void theLastTrackEndingSendsComplete() {
        Media2 media2 = createMedia2(true, 1, TWO_TRACKS);
        assertEquals(1, media2.getCurrentMediaItemIndex());
        // Starting at the last track and idling 4 s runs past its roughly 3 s length.
        idle(4000);
        assertTrue(messages().contains("ON_COMPLETE"));
        assertFalse(media2.isPlaying());
    }

    @Test
    public void theFirstTrackEndingMovesToTheNext() {
        Media2 media2 = createMedia2(true, 0, TWO_TRACKS);
        idle(3500);
        assertEquals(1, media2.getCurrentMediaItemIndex());
        assertFalse(messages().contains("ON_COMPLETE"));
        assertTrue(media2.isPlaying());
    }

    @Test
    public void reloadPreparesTheCurrentTrackAgain() {
        Media2 media2 = createMedia2(true, 0, TWO_TRACKS);
        // Playing for a second first shows that reload starts the track from the beginning, with a
        // second ON_PREPARED.
        idle(1000);
        media2.reload();
        idle(500);
        assertEquals(2, messages().stream().filter("ON_PREPARED"::equals).count());
        assertTrue(media2.isPlaying());
        assertTrue(media2.getCurrentPosition() < 1f);
    }

    @Test
    public void releaseReleasesThePlayerAndStopsTheService() {
        Media2 media2 = createMedia2(true, 0, TWO_TRACKS);
        // After release, nothing plays again and the duration reads 0, whatever transport calls
        // follow.
        media2.release();
        assertTrue(shadowOf(MediaBrowserService.getInstance()).isStoppedBySelf());
        media2.pause();
        media2.next();
        media2.play();
        idle(100);
        assertFalse(media2.isPlaying());
        assertEquals(0f, media2.getDuration(), 0f);
    }
}
