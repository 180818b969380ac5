/*
 * Reads the audio-focus request flags and the action to take for each kind of focus change from
 * the player preference store of the current Unity activity. The flags are stored as ints, and the
 * actions are stored as the codes in AudioFocusChangeAction. By default, the app resumes playback
 * on a gain, pauses on a loss and turns the volume down on a duckable transient loss.
 */
package com.welvanix.media2.settings;

import android.content.Context;

import com.welvanix.tools.unity.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

public class AudioFocusRequestSettings {

    /**
     * Integer codes that are stored under the AUDIO_FOCUS_CHANGE_ACTION_* keys and returned by the
     * action getters, so these values must stay in step with whatever writes those keys.
     */
    public static class AudioFocusChangeAction {
        public static final int ACTION_NONE = 0;
        public static final int ACTION_PLAYBACK_PAUSE = 1;
        public static final int ACTION_PLAYBACK_RESUME = 2;
        public static final int ACTION_VOLUME_MUTE = 3;
        public static final int ACTION_VOLUME_QUIET = 4;
        public static final int ACTION_VOLUME_MAX = 5;
    }

    static Context getContext()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * Booleans are stored as ints, and only the exact value 1 counts as true, so a stored 2 reads
     * as false. This flag defaults to 1 (true), while the ducking flag below defaults to 0.
     */
    public static boolean acceptsDelayedFocusGain() { return PlayerPrefs.GetInt(getContext(), "AUDIO_FOCUS_REQUEST_ACCEPTS_DELAYED_FOCUS_GAIN", 1) == 1; }
    public static boolean willPauseWhenDucked() { return PlayerPrefs.GetInt(getContext(), "AUDIO_FOCUS_REQUEST_WILL_PAUSE_WHEN_DUCKED", 0) == 1; }
    public static int actionGain() { return PlayerPrefs.GetInt(getContext(), "AUDIO_FOCUS_CHANGE_ACTION_GAIN", AudioFocusChangeAction.ACTION_PLAYBACK_RESUME); }
    public static int actionGainTransient() { return PlayerPrefs.GetInt(getContext(), "AUDIO_FOCUS_CHANGE_ACTION_GAIN_TRANSIENT", AudioFocusChangeAction.ACTION_PLAYBACK_RESUME); }
    public static int actionLoss() { return PlayerPrefs.GetInt(getContext(), "AUDIO_FOCUS_CHANGE_ACTION_LOSS", AudioFocusChangeAction.ACTION_PLAYBACK_PAUSE); }
    public static int actionLossTransient() { return PlayerPrefs.GetInt(getContext(), "AUDIO_FOCUS_CHANGE_ACTION_LOSS_TRANSIENT", AudioFocusChangeAction.ACTION_PLAYBACK_PAUSE); }
    public static int actionLossTransientCanDuck() { return PlayerPrefs.GetInt(getContext(), "AUDIO_FOCUS_CHANGE_ACTION_LOSS_TRANSIENT_CAN_DUCK", AudioFocusChangeAction.ACTION_VOLUME_QUIET); }

}
