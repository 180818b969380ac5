/*
 * Reads the audio attribute settings (usage, content type and capture policy) from the player
 * preference store of the current Unity activity. It passes Android's game-usage, music-content
 * and capture-by-all constants as the defaults.
 */
package com.welvanix.media2.settings;

import android.content.Context;
import android.media.AudioAttributes;

import com.welvanix.tools.unity.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

public class AudioAttributeSettings {

    static Context getContext()
    {
        return UnityPlayer.currentActivity;
    }

    public static int usage() { return PlayerPrefs.GetInt(getContext(), "AUDIO_ATTRIBUTES_USAGE", AudioAttributes.USAGE_GAME); }
    public static int contentType() { return PlayerPrefs.GetInt(getContext(), "AUDIO_ATTRIBUTES_CONTENT_TYPE", AudioAttributes.CONTENT_TYPE_MUSIC); }
    public static int allowedCapturePolicy() { return PlayerPrefs.GetInt(getContext(), "AUDIO_ATTRIBUTES_ALLOWED_CAPTURE_POLICY", AudioAttributes.ALLOW_CAPTURE_BY_ALL); }
}
