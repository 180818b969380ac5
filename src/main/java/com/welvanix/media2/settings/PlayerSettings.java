/*
 * Holds the player state: repeat mode, shuffle, volume and the current item index are persisted in
 * the player preference store of the current Unity activity, and two static fields hold in-memory
 * values. The pre-buffer duration and the seek increment are stored in seconds and returned in
 * milliseconds. Each setter writes the store straight away, and the matching getter reads it back
 * on its next call.
 */
package com.welvanix.media2.settings;

import android.content.Context;

import com.welvanix.tools.unity.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

public class PlayerSettings {
    /**
     * Kept only in memory, never written to the preference store, so it goes back to false when
     * the process starts again.
     */
    public static boolean playWhenReady;
    /**
     * This name is copied into UnityListener when its single instance is first created, so a
     * change made after that point has no effect on it.
     */
    public static String listenerName = "NativeMediaPlayer";

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "SHUFFLE_MODE";
    private static final String VOLUME_KEY = "VOLUME";
    private static final String CURRENT_MEDIA_ITEM_INDEX_KEY = "CURRENT_MEDIA_ITEM_INDEX";
    private static final String PRE_BUFFER_DURATION_KEY = "PRE_BUFFER_DURATION";
    private static final String SEEK_INCREMENT_KEY = "DEFAULT_SEEK_INCREMENT";

    /**
     * Defaults used when a key has not been stored: repeat mode 0, shuffle off, full volume 1.0, 5
     * seconds of pre-buffer and a 10 second seek step.
     */
    private static final int DEFAULT_REPEAT_MODE = 0;
    private static final boolean DEFAULT_SHUFFLE_ENABLED = false;
    private static final float DEFAULT_VOLUME = 1f;
    private static final int DEFAULT_PRE_BUFFER_DURATION = 5;
    private static final int DEFAULT_SEEK_INCREMENT = 10;

    private static Context getContext() {
        return UnityPlayer.currentActivity;
    }

    public static int getCurrentMediaItemIndex() {
        return PlayerPrefs.GetInt(getContext(), CURRENT_MEDIA_ITEM_INDEX_KEY, 0);
    }

    public static void setCurrentMediaItemIndex(int value) {
        PlayerPrefs.SetInt(getContext(), CURRENT_MEDIA_ITEM_INDEX_KEY, value);
    }

    /**
     * The stored value is in seconds, and the method multiplies it by 1000: the default 5 becomes
     * 5000 ms. A stored value above 2147483 seconds overflows the int result.
     */
    public static int getPreBufferDuration() {
        return PlayerPrefs.GetInt(getContext(), PRE_BUFFER_DURATION_KEY, DEFAULT_PRE_BUFFER_DURATION) * 1000;
    }

    /**
     * For example, a stored 15 returns 15000; with nothing stored, the default 10 returns 10000.
     */
    public static int getSeekIncrement() {
        return PlayerPrefs.GetInt(getContext(), SEEK_INCREMENT_KEY, DEFAULT_SEEK_INCREMENT) * 1000; // Convert to milliseconds
    }

    public static int getRepeatMode() {
        return PlayerPrefs.GetInt(getContext(), REPEAT_MODE_KEY, DEFAULT_REPEAT_MODE);
    }

    public static void setRepeatMode(int value) {
        PlayerPrefs.SetInt(getContext(), REPEAT_MODE_KEY, value);
    }

    /**
     * Shuffle is stored as 1 or 0, and only 1 reads as enabled.
     */
    public static boolean getShuffleModeEnabled() {
        return PlayerPrefs.GetInt(getContext(), SHUFFLE_MODE_KEY, DEFAULT_SHUFFLE_ENABLED ? 1 : 0) == 1;
    }

    public static void setShuffleModeEnabled(boolean value) {
        PlayerPrefs.SetInt(getContext(), SHUFFLE_MODE_KEY, value ? 1 : 0);
    }

    public static float getVolume() {
        return PlayerPrefs.GetFloat(getContext(), VOLUME_KEY, DEFAULT_VOLUME);
    }

    public static void setVolume(float value) {
        PlayerPrefs.SetFloat(getContext(), VOLUME_KEY, value);
    }
}
