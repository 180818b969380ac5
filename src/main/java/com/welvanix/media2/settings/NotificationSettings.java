/*
 * Reads the media-notification settings from the player preference store of the current Unity
 * activity. These cover the channel id, the notification id, the importance, and which transport
 * actions appear in the full view and in the compact view. It also reads whether the app returns
 * to itself or ends when the notification is dismissed. Each boolean is stored as an int and is
 * true only when it equals 1. Every getter reads the store again on each call, so a value written
 * to the store takes effect the next time the getter runs.
 */
package com.welvanix.media2.settings;

import android.app.NotificationManager;
import android.content.Context;

import com.welvanix.tools.unity.PlayerPrefs;
import com.unity3d.player.UnityPlayer;

public class NotificationSettings {

    /**
     * Integer codes for the notification's transport buttons; none of the getters in this class
     * read or return them.
     */
    public static class MediaAction {
        public static final int TogglePlayPause = 0;
        public static final int Stop = 1;
        public static final int SkipToNext = 2;
        public static final int SkipToPrevious = 3;
        public static final int FastForward = 4;
        public static final int Rewind = 5;
    }

    /**
     * Returns the activity that UnityPlayer currently holds, so every getter depends on a Unity
     * activity being present when it is called.
     */
    static Context getContext() {
        return UnityPlayer.currentActivity;
    }

    public static String channelId() {
        return PlayerPrefs.GetString(getContext(), "NOTIFICATION_CHANNEL_ID", "Default Channel");
    }

    /**
     * The notification id defaults to 834 when nothing is stored under NOTIFICATION_ID.
     */
    public static int id() {
        return PlayerPrefs.GetInt(getContext(), "NOTIFICATION_ID", 834);
    }

    public static int importance() {
        return PlayerPrefs.GetInt(getContext(), "NOTIFICATION_IMPORTANCE", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * This flag is stored under the key USE_REMOTE_COMMANDS and not under an ANDROID_* key, so
     * anything that writes it must use that exact key.
     */
    public static boolean useBackgroundMediaControl() {
        return PlayerPrefs.GetInt(getContext(), "USE_REMOTE_COMMANDS", 1) == 1;
    }

    public static boolean useNextAction() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_MEDIA_ACTION_SKIP_TO_NEXT", 1) == 1;
    }

    public static boolean usePreviousAction() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_MEDIA_ACTION_SKIP_TO_PREVIOUS", 1) == 1;
    }

    public static boolean useFastForwardAction() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_MEDIA_ACTION_FASTFORWARD", 1) == 1;
    }

    public static boolean useRewindAction() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_MEDIA_ACTION_REWIND", 1) == 1;
    }

    public static boolean useStopAction() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_MEDIA_ACTION_STOP", 1) == 1;
    }

    /**
     * The close action is the only full-view action that defaults to off (0); next, previous,
     * fast-forward, rewind and stop all default to 1.
     */
    public static boolean useCloseAction() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_MEDIA_ACTION_CLOSED", 0) == 1;
    }

    /**
     * Compact-view flags have their own keys. Next and previous default on, while fast-forward and
     * rewind default off, so by default the compact view shows two of these four actions.
     */
    public static boolean useNextActionInCompactView() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_COMPACT_ACTION_SKIP_TO_NEXT", 1) == 1;
    }

    public static boolean usePreviousActionInCompactView() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_COMPACT_ACTION_SKIP_TO_PREVIOUS", 1) == 1;
    }

    public static boolean useFastForwardActionInCompactView() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_COMPACT_ACTION_FASTFORWARD", 0) == 1;
    }

    public static boolean useRewindActionInCompactView() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_COMPACT_ACTION_REWIND", 0) == 1;
    }

    /**
     * Both app-lifecycle options default to 0, meaning off.
     */
    public static boolean useReturnToApp() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_RETURN_TO_APP", 0) == 1;
    }

    public static boolean useTerminateOnNotificationDismissed() {
        return PlayerPrefs.GetInt(getContext(), "ANDROID_TERMINATE_APP_ON_NOTIFICATION_DISMISSED", 0) == 1;
    }
}
