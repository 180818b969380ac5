/*
 * Player logic shared by subclasses: repeat, shuffle and volume are kept in PlayerSettings, while
 * playlist edits go to the UnityPlaylist. Each setter stores the new value first, then notifies
 * the Unity listener where it does so, and finally calls an abstract hook, so a subclass reacts to
 * state that is already stored. Playback, timing and lifecycle are left abstract.
 */
package com.welvanix.media2.players;

import com.welvanix.media2.settings.PlayerSettings;
import com.welvanix.media2.unity.UnityListener;
import com.welvanix.media2.unity.UnityPlaylist;
import com.welvanix.tools.Converter;

public abstract class BasePlayer
{
    protected static final String TAG = BasePlayer.class.getSimpleName();
    /**
     * Repeat modes as plain ints; only REPEAT_MODE_ALL changes navigation here, letting both ends
     * of the playlist wrap.
     */
    protected static final int REPEAT_MODE_OFF = 0;
    protected static final int REPEAT_MODE_ONE = 1;
    protected static final int REPEAT_MODE_ALL = 2;

    protected UnityPlaylist playlist;
    /**
     * Track indexes in playback order; shuffle toggling rewrites it, and getShuffleOrder returns
     * this same array.
     */
    protected int[] playOrder;
    protected boolean isLoading = false;
    protected boolean isPlaying = false;
    protected boolean isPrepared = false;

    public int[] getShuffleOrder()
    {
        return playOrder;
    }

    public int getRepeatMode()
    {
        return PlayerSettings.getRepeatMode();
    }

    public boolean getShuffleModeEnabled()
    {
        return PlayerSettings.getShuffleModeEnabled();
    }

    protected int getPlaylistCount()
    {
        // A missing playlist counts as empty instead of failing.
        return playlist == null ? 0 : playlist.getCount();
    }

    public boolean hasNextMediaItem()
    {
        // Example: with 3 items, index 2 is last, so a next item exists only under
        // REPEAT_MODE_ALL; with an empty playlist the last index is -1.
        var isLastTrack = PlayerSettings.getCurrentMediaItemIndex() == getPlaylistCount() - 1;
        return !isLastTrack || PlayerSettings.getRepeatMode() == REPEAT_MODE_ALL;
    }

    public boolean hasPreviousMediaItem()
    {
        // Mirrors hasNextMediaItem, with index 0 as the boundary.
        var isFirstTrack = PlayerSettings.getCurrentMediaItemIndex() == 0;
        return !isFirstTrack || PlayerSettings.getRepeatMode() == REPEAT_MODE_ALL;
    }

    public void addMediaItem(int mediaItemIndex, String filePath)
    {
        playlist.addMediaItem(mediaItemIndex, filePath);
        // The playlist changes before the hook runs, so the subclass already sees the new item.
        onMediaItemAdded(mediaItemIndex);
    }

    public void removeMediaItem(int index)
    {
        playlist.removeMediaItem(index);
        onMediaItemRemoved(index);
    }

    public void setRepeatMode(int repeatMode)
    {
        // An unchanged mode returns early, so neither the Unity listener nor the subclass hears a
        // redundant change.
        if (repeatMode == getRepeatMode()) return;
        PlayerSettings.setRepeatMode(repeatMode);
        UnityListener.getInstance().setRepeatModeChanged(repeatMode);
        onRepeatModeChanged(repeatMode);
    }

    public void setShuffleModeEnabled(boolean bool)
    {
        if (bool == getShuffleModeEnabled()) return;
        PlayerSettings.setShuffleModeEnabled(bool);
        // Enabling passes the current order to Converter to shuffle; disabling replaces it with a
        // new array of the same length from Converter.
        if (bool) Converter.ShuffleIntegerArray(playOrder);
        else playOrder = Converter.GetIntegerArray(playOrder.length);
        UnityListener.getInstance().setShuffleModeChanged(bool);
        onShuffleModeEnabledChanged(bool);
    }

    public float getVolume()
    {
        return PlayerSettings.getVolume();
    }

    public void setVolume(float volume)
    {
        var prevVolume = getVolume();
        // The value is stored before the comparison, so settings always receive it, but
        // onVolumeChanged fires only on a real change: setting 0.5 over 0.5 triggers nothing.
        PlayerSettings.setVolume(volume);
        if (volume == prevVolume) return;
        onVolumeChanged(volume);
    }

    public boolean isPlaying()
    {
        // A loading player reports not playing, even if isPlaying is set.
        return isLoading ? false : isPlaying;
    }

    public boolean isLoading()
    {
        return isLoading;
    }

    public String getMetadataDTOJsonString(int trackIndex)
    {
        return playlist.getMetadataDTOJsonString(trackIndex);
    }

    protected abstract void onMediaItemAdded(int mediaItemIndex);
    protected abstract void onMediaItemRemoved(int mediaItemIndex);
    protected abstract void onRepeatModeChanged(int repeatMode);
    protected abstract void onShuffleModeEnabledChanged(boolean bool);
    protected abstract void onVolumeChanged(float volume);
    public abstract long getDuration();
    public abstract long getCurrentPosition();
    public abstract int getCurrentMediaItemIndex();
    public abstract void play();
    public abstract void play(int trackIndex);
    public abstract void pause();
    public abstract void stop();
    public abstract void reload(boolean autoPlay);
    public abstract void fadeIn(float fadeInDuration);
    public abstract void fadeOut(float fadeOutDuration);
    public abstract void setBackgroundControlsEnabled(boolean enabled);
    public abstract boolean isInvalid();
    public abstract void release();
}
