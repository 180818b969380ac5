package testhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's audio output. Robolectric's AudioTrack counts each written frame as played at
 * once, so ExoPlayer would play a track to its end in one step; this one plays the written frames
 * in time by the clock the tests advance, from play() until pause().
 */
@Implements(AudioTrack.class)
public class AudioOutputStandIn extends ShadowAudioTrack {
    @RealObject private AudioTrack real;
    private long playedMs;
    private long playingSince = -1;

    @ForType(AudioTrack.class)
    interface TrackReflector {
        @Direct
        void pause();
    }

    @Implementation
    protected void play() {
        super.play();
        if (playingSince < 0) playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void pause() {
        reflector(TrackReflector.class, real).pause();
        if (playingSince >= 0) playedMs += SystemClock.uptimeMillis() - playingSince;
        playingSince = -1;
    }

    @Implementation
    protected void flush() {
        super.flush();
        playedMs = 0;
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected int getPlaybackHeadPosition() {
        long ms = playedMs + (playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince);
        return (int) Math.min(ms * real.getSampleRate() / 1000, super.getPlaybackHeadPosition());
    }
}
