package com.welvanix.media2.utils;

import android.os.Handler;

import com.welvanix.media2.settings.PlayerSettings;
import com.google.android.exoplayer2.ExoPlayer;

/**
 * Extension methods for ExoPlayer to enhance its functionality.
 */
public final class ExoPlayerExtensions {

    private static final String TAG = ExoPlayerExtensions.class.getSimpleName();

    private static final float VOLUME_STEP = 0.05f;

    public static void applySettings(ExoPlayer player) {
        // Apply PlayerSettings to the player instance
        player.setPlayWhenReady(PlayerSettings.playWhenReady);
        player.setRepeatMode(PlayerSettings.getRepeatMode());
        player.setShuffleModeEnabled(PlayerSettings.getShuffleModeEnabled());
        player.setVolume(PlayerSettings.getVolume());
    }

    public static void startFadeIn(ExoPlayer player, long fadeInTime) {
        // Each step takes 5% of the total time. 1000 ms gives 50 ms between steps and about 20
        // steps; the cast truncates fractions.
        int delayBetweenSteps = (int) (fadeInTime * VOLUME_STEP);

        // Gradually ramp up the volume over the fade-in time, from silence
        player.setVolume(0f);
        Handler handler = new Handler();
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        handler.postDelayed(new Runnable() {
            float volume = 0.0f;

            public void run() {
                volume += VOLUME_STEP;
                // Float accumulation may not land exactly on 1.0, so the last step sets full
                // volume explicitly.
                if (volume < 1.0f) {
                    player.setVolume(volume);
                    handler.postDelayed(this, delayBetweenSteps);
                } else {
                    player.setVolume(1f); // full volume
                }
            }
        }, delayBetweenSteps);
    }

    public static void startFadeOut(ExoPlayer player, long fadeOutTime) {
        int delayBetweenSteps = (int) (fadeOutTime * VOLUME_STEP);
        // gradually ramp down the volume over the fade-out time
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            float volume = 1.0f;

            public void run() {
                volume -= VOLUME_STEP;
                // Once the volume reaches 0 or below, the player is muted and stopped rather than
                // left playing silently.
                if (volume > 0.0f) {
                    player.setVolume(volume);
                    handler.postDelayed(this, delayBetweenSteps);
                } else {
                    player.setVolume(0f); // mute and stop the player
                    player.stop();
                }
            }
        }, delayBetweenSteps);
    }
}
