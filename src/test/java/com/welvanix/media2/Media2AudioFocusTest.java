/*
 * Exercises how Media2 handles audio focus through the shadow AudioManager. Starting playback
 * requests focus, a focus change is simulated by calling the listener of the last request, and
 * release abandons the request. Settings are written to PlayerPrefs before createMedia2, so they
 * are in place when the player is built. Each test starts its own host activity in setUp.
 */
package com.welvanix.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.UnityHost.*;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import com.welvanix.tools.unity.PlayerPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

/** Media2's audio focus: the request, the configured actions on focus changes, and abandoning it. */
@RunWith(RobolectricTestRunner.class)
public class Media2AudioFocusTest {
    private Activity activity;
    private ShadowAudioManager audio;

    @Before
    public void setUp() {
        activity = start();
        audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    /**
     * Calls the focus listener of the most recent request as the system would, then idles 100 ms
     * so that work the player posts in response has run before the test asserts.
     */
    private void focusChange(int change) {
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        idle(100);
    }

    @Test
    public void playRequestsFocusWithTheConfiguredAttributes() {
        PlayerPrefs.SetInt(activity, "AUDIO_ATTRIBUTES_USAGE", AudioAttributes.USAGE_MEDIA);
        createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        AudioAttributes attributes = audio.getLastAudioFocusRequest().audioFocusRequest.getAudioAttributes();
        assertEquals(AudioAttributes.USAGE_MEDIA, attributes.getUsage());
        assertEquals(AudioAttributes.CONTENT_TYPE_MUSIC, attributes.getContentType());
        // Playback asks for a transient focus that allows ducking, not a permanent gain.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void lossPausesAndGainRestoresTheVolumeAndPlays() {
        Media2 media2 = createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        media2.setVolume(0.7f);
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(media2.isPlaying());
        // The volume changed during the loss is not what a gain restores; the 0.7 in effect before
        // the loss comes back.
        media2.setVolume(0.1f);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(media2.isPlaying());
        assertEquals(0.7f, media2.getVolume(), 0f);
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A can-duck loss lowers the volume to 0.2 while playback goes on.
        assertEquals(0.2f, media2.getVolume(), 0f);
        assertTrue(media2.isPlaying());
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals("a gain after a duck restores the volume", 0.7f, media2.getVolume(), 0f);
        assertTrue(media2.isPlaying());
        media2.pause();
        idle(100);
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse("paused by the user, a gain does not resume", media2.isPlaying());
    }

    @Test
    public void aUsersPauseAfterPlayingAgainStaysPausedThroughALossAndGain() {
        Media2 media2 = createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        // The loss pauses playback. The user's play and pause afterwards are expected to clear
        // that, so the later transient gain has nothing to resume.
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        media2.play();
        idle(100);
        assertTrue(media2.isPlaying());
        media2.pause();
        idle(100);
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        assertFalse(media2.isPlaying());
    }

    @Test
    public void storedActionCodesChooseWhatAFocusChangeDoes() {
        // Stored action codes override the default reaction to each focus change, and the asserts
        // show their effect here. Code 3 on a transient loss takes the volume to 0, code 5 on a
        // transient gain takes it to 1, and code 0 on a full loss leaves playback and volume as
        // they were.
        PlayerPrefs.SetInt(activity, "AUDIO_FOCUS_CHANGE_ACTION_LOSS_TRANSIENT", 3);
        PlayerPrefs.SetInt(activity, "AUDIO_FOCUS_CHANGE_ACTION_GAIN_TRANSIENT", 5);
        PlayerPrefs.SetInt(activity, "AUDIO_FOCUS_CHANGE_ACTION_LOSS", 0);
        Media2 media2 = createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        media2.setVolume(0.6f);
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(0f, media2.getVolume(), 0f);
        focusChange(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        assertEquals(1f, media2.getVolume(), 0f);
        focusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(media2.isPlaying());
        assertEquals(1f, media2.getVolume(), 0f);
    }

    @Test
    public void releaseAbandonsTheFocusOnceGained() {
        // Focus is refused at creation, so the first release has nothing to abandon. A gain
        // delivered later through the listener counts as holding focus, and release then abandons
        // that same request object.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        Media2 media2 = createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        media2.release();
        assertNull("not granted, nothing to abandon", audio.getLastAbandonedAudioFocusRequest());
        focusChange(AudioManager.AUDIOFOCUS_GAIN);
        media2.release();
        AudioFocusRequest gainedLater = audio.getLastAudioFocusRequest().audioFocusRequest;
        assertSame(gainedLater, audio.getLastAbandonedAudioFocusRequest());
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        // Since the old request was abandoned, play builds a new request rather than reusing it.
        media2.play();
        assertNotSame("abandoned, so play asks again", gainedLater, audio.getLastAudioFocusRequest().audioFocusRequest);
        media2.release();
        assertSame("granted at the request", audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
    }
}
