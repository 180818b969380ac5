/*
 * Sends player events to the Unity GameObject named by PlayerSettings.listenerName through
 * UnityPlayer.UnitySendMessage. General state changes go to UnityReceiveMessage as fixed tokens,
 * some with a "_value" suffix. Errors go to UnityReceiveError, and download progress goes to
 * UnityReceiveDownloadProgress. Each send returns early, without sending, when no Unity activity
 * exists. Two methods also update shared Media2 state: setInit writes Media2.isInit, and
 * setPlaylistMetadataReady reads and writes the playlistLoaded field of the Media2 instance.
 */
package com.welvanix.media2.unity;

import android.util.Log;

import com.welvanix.media2.Media2;
import com.welvanix.media2.settings.PlayerSettings;
import com.unity3d.player.UnityPlayer;

public final class UnityListener {
    /**
     * Name of the target GameObject; it is set once, when the instance is first created.
     */
    private String id;

    private static UnityListener instance;
    /**
     * Creates the single instance on first call and copies PlayerSettings.listenerName into it at
     * that moment; every later call returns the same object.
     */
    public static UnityListener getInstance()
    {
        if(instance == null) {
            instance = new UnityListener();
            instance.id = PlayerSettings.listenerName;
        }

        return instance;
    }

    /**
     * Names of the receiving methods on the Unity object; the ON_* constants below are the string
     * payloads sent to the MESSAGE method.
     */
    private static final String MESSAGE = "UnityReceiveMessage";
    private static final String ERROR = "UnityReceiveError";
    private static final String DOWNLOAD_PROGRESS = "UnityReceiveDownloadProgress";

    private static final String ON_READY = "ON_READY";
    private static final String ON_PREPARED = "ON_PREPARED";
    private static final String ON_COMPLETE = "ON_COMPLETE";


    private static final String ON_IS_PLAYING_CHANGED_TRUE = "ON_IS_PLAYING_CHANGED_TRUE";
    private static final String ON_IS_PLAYING_CHANGED_FALSE = "ON_IS_PLAYING_CHANGED_FALSE";
    private static final String ON_IS_LOADING_CHANGED_TRUE = "ON_IS_LOADING_CHANGED_TRUE";
    private static final String ON_IS_LOADING_CHANGED_FALSE = "ON_IS_LOADING_CHANGED_FALSE";
    private static final String ON_IS_BUFFERING_CHANGED_TRUE = "ON_IS_BUFFERING_CHANGED_TRUE";
    private static final String ON_IS_BUFFERING_CHANGED_FALSE = "ON_IS_BUFFERING_CHANGED_FALSE";

    private static final String ON_INIT_CHANGED_TRUE = "ON_INIT_CHANGED_TRUE";
    private static final String ON_INIT_CHANGED_FALSE = "ON_INIT_CHANGED_FALSE";

    private static final String ON_REPEAT_MODE_CHANGED = "ON_REPEAT_MODE_CHANGED";
    private static final String ON_SHUFFLE_MODE_CHANGED = "ON_SHUFFLE_MODE_CHANGED";

    /**
     * When no activity exists, the method returns before Media2.isInit is updated, so that flag
     * keeps its old value.
     */
    public void setInit(boolean isInit)
    {
        Log.w("Listener", "setInit()");
        if(UnityPlayer.currentActivity == null) return;

        if(isInit)
        {
            UnityPlayer.UnitySendMessage(id, MESSAGE, ON_INIT_CHANGED_TRUE);
        }
        else
        {
            UnityPlayer.UnitySendMessage(id, MESSAGE, ON_INIT_CHANGED_FALSE);
        }

        Media2.isInit = isInit;
    }

    /**
     * The payload joins the url and the percent with an underscore, so "song.mp3" at 42 sends
     * "song.mp3_42"; a receiver should split at the last underscore, because the url may contain
     * underscores of its own.
     */
    public void updateDownloadProgress(String url, int percent)
    {
        if(UnityPlayer.currentActivity == null) return;

        UnityPlayer.UnitySendMessage(id, DOWNLOAD_PROGRESS, url + "_" + percent);
    }

    /**
     * Sends ON_READY at most once: after it sends, it sets playlistLoaded to true, and later calls
     * stop at the check until something clears that flag.
     */
    public void setPlaylistMetadataReady()
    {
        Log.w("Listener", "setReady()");
        if(UnityPlayer.currentActivity == null) return;

        if(Media2.getInstance().playlistLoaded) return;

        UnityPlayer.UnitySendMessage(id, MESSAGE, ON_READY);
        Media2.getInstance().playlistLoaded = true;
    }

    public void setPrepared()
    {
        Log.w("Listener", "setPrepared()");
        if(UnityPlayer.currentActivity == null) return;

        UnityPlayer.UnitySendMessage(id, MESSAGE, ON_PREPARED);
    }

    public void setComplete()
    {
        Log.w("Listener", "setComplete()");
        if(UnityPlayer.currentActivity == null) return;

        UnityPlayer.UnitySendMessage(id, MESSAGE, ON_COMPLETE);
    }

    /**
     * The raw message is sent to the separate error method, not wrapped in an ON_* token.
     */
    public void setError(String errorMessage)
    {
        Log.w("Listener", "setError(" + errorMessage + ")");
        if(UnityPlayer.currentActivity == null) return;

        UnityPlayer.UnitySendMessage(id, ERROR, errorMessage);
    }

    public void setIsPlayingChanged(boolean state)
    {
        Log.w("Listener", "setIsPlayingChanged(" + state + ")");
        if(UnityPlayer.currentActivity == null) return;

        if(state)
        {
            UnityPlayer.UnitySendMessage(id, MESSAGE, ON_IS_PLAYING_CHANGED_TRUE);
        }
        else
        {
            UnityPlayer.UnitySendMessage(id, MESSAGE, ON_IS_PLAYING_CHANGED_FALSE);
        }
    }

    public void setIsLoadingChanged(boolean state)
    {
        Log.w("Listener", "setIsLoadingChanged(" + state + ")");
        if(UnityPlayer.currentActivity == null) return;

        if(state)
        {
            UnityPlayer.UnitySendMessage(id, MESSAGE, ON_IS_LOADING_CHANGED_TRUE);
        }
        else
        {
            UnityPlayer.UnitySendMessage(id, MESSAGE, ON_IS_LOADING_CHANGED_FALSE);
        }
    }

    public void setIsBufferingChanged(boolean state)
    {
        Log.w("Listener", "setIsBufferingChanged(" + state + ")");
        if(UnityPlayer.currentActivity == null) return;

        if(state)
        {
            UnityPlayer.UnitySendMessage(id, MESSAGE, ON_IS_BUFFERING_CHANGED_TRUE);
        }
        else
        {
            UnityPlayer.UnitySendMessage(id, MESSAGE, ON_IS_BUFFERING_CHANGED_FALSE);
        }
    }

    /**
     * The mode number is appended to the token, so mode 2 sends "ON_REPEAT_MODE_CHANGED_2".
     */
    public void setRepeatModeChanged(int mode)
    {
        Log.w("Listener", "setRepeatModeChanged(" + mode + ")");
        if(UnityPlayer.currentActivity == null) return;

        UnityPlayer.UnitySendMessage(id, MESSAGE, ON_REPEAT_MODE_CHANGED + "_" + mode);
    }

    /**
     * The flag is sent as 1 or 0, so enabling shuffle sends "ON_SHUFFLE_MODE_CHANGED_1".
     */
    public void setShuffleModeChanged(boolean shuffleModeEnabled)
    {
        Log.w("Listener", "setShuffleModeChanged(" + shuffleModeEnabled + ")");
        if(UnityPlayer.currentActivity == null) return;

        UnityPlayer.UnitySendMessage(id, MESSAGE, ON_SHUFFLE_MODE_CHANGED + "_" + (shuffleModeEnabled ? 1 : 0));
    }


}
