package com.welvanix.media2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.welvanix.media2.players.BasePlayer;
import com.welvanix.media2.players.LocalPlayer;
import com.welvanix.media2.players.RemotePlayer;
import com.welvanix.media2.service.DeleteIntentBroadcastReceiver;
import com.welvanix.media2.service.MediaBrowser;
import com.welvanix.media2.service.MediaBrowserService;
import com.welvanix.media2.settings.PlayerSettings;
import com.welvanix.media2.unity.UnityListener;
import com.welvanix.media2.unity.UnityPlaylist;
import com.unity3d.player.UnityPlayer;

/**
 * This class is used to build player and forward player controls to native player.
 */
public class Media2 extends Application {
    private static Media2 instance;
    private static final String TAG = Media2.class.getSimpleName();
    private MediaBrowser mediaBrowser;
    private BasePlayer player;
    public boolean releasedBySystem = false;
    /**
     * Overwritten by the parsed playlist's uriPathType in create and prepare.
     */
    public int playerType = MediaPlayer;
    public boolean playlistLoaded = false;
    private UnityPlaylist cachedPlaylist;
    /**
     * These codes are compared against the playlist's uriPathType to choose the player kind.
     */
    public static final int MediaPlayer = 0;
    public static final int ExoPlayer = 1;
    public static final int DownloadPlayer = 2;
    public static boolean isInit = false;
    private boolean created = false;

    /**
     * Created lazily on the first call, and every later call returns that same object.
     */
    public static Media2 getInstance() {
        if (instance == null) {
            Log.d(TAG, "Creating new [NativeMediaPlayer] instance");
            instance = new Media2();
        }
        return instance;
    }

    /**
     * Loads the playlist, registers the delete intent receiver and creates new instance of [MediaBrowser].
     */
    public void create(String listenerName, boolean playWhenReady, int mediaItemIndex, String playlist) {
        // Only a completed call sets created. The early returns for a missing activity or an empty
        // playlist leave it false, so a later call can try again.
        if (created) return;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            Log.e(TAG, "UnityPlayer.currentActivity is null. Please make sure you have a UnityPlayer activity in your AndroidManifest.xml");
            return;
        }
        Log.e(TAG, "[ NativeMediaPlayer ] Info: " + listenerName + " " + playWhenReady + " " + mediaItemIndex);
        // These settings are stored before the playlist is parsed, so they are kept even when the
        // playlist turns out to be empty.
        PlayerSettings.listenerName = listenerName;
        PlayerSettings.playWhenReady = playWhenReady;
        PlayerSettings.setCurrentMediaItemIndex(mediaItemIndex);

        // Set initialized flag to true
        UnityListener.getInstance().setInit(true);
        // Parse playlist into UnityPlaylist instance
        cachedPlaylist = new UnityPlaylist(playlist);

        // Returning here skips receiver registration and MediaBrowser creation, so mediaBrowser
        // stays unset and created stays false.
        if (cachedPlaylist.trackSize == 0) {
            Log.e(TAG, "Empty playlist or failed to parse playlist. Please make sure your playlist is valid.");
            return;
        }

        playerType = cachedPlaylist.uriPathType;

        // From API 33 the registerReceiver overload with a flags argument is used. Older versions
        // only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            UnityPlayer.currentActivity.getApplication().registerReceiver(
                    new DeleteIntentBroadcastReceiver(),
                    new IntentFilter(),
                    Context.RECEIVER_VISIBLE_TO_INSTANT_APPS);
        } else {
            UnityPlayer.currentActivity.getApplication().registerReceiver(
                    new DeleteIntentBroadcastReceiver(),
                    new IntentFilter());
        }


        // Build new [MediaBrowser] instance
        mediaBrowser = new MediaBrowser(activity);
        // Set last, so every step above has succeeded before further create calls are ignored.
        created = true;
    }

    public void prepare(int startFromIndex, boolean playWhenReady, String playlist) {
        if (playlist == null || playlist.isEmpty()) {
            Log.e(TAG, "Empty playlist or failed to parse playlist. Please make sure your playlist is valid.");
            return;
        }
        PlayerSettings.playWhenReady = playWhenReady;
        PlayerSettings.setCurrentMediaItemIndex(startFromIndex);
        // Cleared before the new playlist is parsed and the player is rebuilt.
        playlistLoaded = false;
        // Only the raw string is checked above. An unparseable playlist is caught by the isEmpty
        // check in buildPlayer.
        cachedPlaylist = new UnityPlaylist(playlist);
        playerType = cachedPlaylist.uriPathType;
        buildPlayer();
    }

    /**
     * Forward play request for a specific media item to player instance
     *
     * @param index Index of the media item to play
     */
    public void playWithIndex(int index) {
        if (invalidPlayer()) return;
        player.play(index);
    }

    /**
     * Creates new player with [cachedPlaylist] information and destroy old player
     */
    public void buildPlayer() {
        if (cachedPlaylist == null || cachedPlaylist.isEmpty()) {
            Log.e(TAG, "Empty playlist or failed to parse playlist. Please make sure your playlist is valid.");
            return;
        }
        // The old player is released before the replacement is built, so at most one player holds
        // resources.
        if (player != null) {
            player.release();
            player = null;
        }

        // ExoPlayer gets a RemotePlayer. Every other value, including MediaPlayer and
        // DownloadPlayer, gets a LocalPlayer, and the flag is true only for DownloadPlayer.
        if (playerType == Media2.ExoPlayer)
            player = new RemotePlayer(cachedPlaylist);
        else
            player = new LocalPlayer(cachedPlaylist, playerType == Media2.DownloadPlayer);

        // The playlist is consumed by the new player. A second buildPlayer call without create or
        // prepare logs an error and keeps the current player.
        cachedPlaylist = null;
    }

    /**
     * Checks if player is valid and returns true if it is not.
     *
     * @return True if player is not valid
     */
    private boolean invalidPlayer() {
        // A player counts as invalid when it is null or reports itself invalid. Callers then
        // return a default such as 0, false or null.
        if (player == null) {
            Log.e(TAG, "Player is null. Please make sure you have called [NativeMediaPlayer.create()] before calling this method.");
            return true;
        }
        return player.isInvalid();
    }

    /**
     * Forward reload request to player instance
     */
    public void reload() {
        if (invalidPlayer()) return;
        player.reload(playerType == Media2.DownloadPlayer);
    }

    public void setBackgroundControlsEnabled(boolean enabled) {
        if (invalidPlayer()) return;
        player.setBackgroundControlsEnabled(enabled);
    }

    /**
     * Forward start request to [MediaController] instance
     */
    public void play() {
        Log.d(TAG, "play()");
        // Before create has built the browser, or after it returned early, play is ignored.
        if (mediaBrowser == null) return;
        // Audio focus is requested even when no MediaController is connected and the play command
        // is then dropped.
        MediaBrowserService.getInstance().requestAudioFocus();
        // Transport commands are ignored silently while no MediaController is available.
        if (mediaBrowser.getMediaController() == null) return;
        mediaBrowser.getMediaController().getTransportControls().play();
    }

    /**
     * Forward pause request to [MediaController] instance
     */
    public void pause() {
        Log.d(TAG, "pause()");
        if (mediaBrowser == null || mediaBrowser.getMediaController() == null) return;
        mediaBrowser.getMediaController().getTransportControls().pause();
    }

    /**
     * Forward stop request to [MediaController] instance
     */
    public void stop() {
        Log.d(TAG, "stop()");
        if (mediaBrowser == null || mediaBrowser.getMediaController() == null) return;
        mediaBrowser.getMediaController().getTransportControls().stop();
    }

    /**
     * Forward release request to player instance
     */
    public void release() {
        Log.d(TAG, "release()");
        // Audio focus is abandoned before the validity check, so it happens even when there is no
        // player to release, once the service exists.
        if (MediaBrowserService.getInstance() != null) MediaBrowserService.getInstance().abandonAudioFocus();
        if (invalidPlayer()) return;
        player.release();
    }

    /**
     * Forward fast forwards request to [MediaController] instance
     */
    public void fastForward() {
        Log.d(TAG, "fastForward()");
        if (mediaBrowser == null || mediaBrowser.getMediaController() == null) return;
        mediaBrowser.getMediaController().getTransportControls().fastForward();
    }

    /**
     * Forward fast rewinds request to [MediaController] instance
     */
    public void rewind() {
        Log.d(TAG, "rewind()");
        if (mediaBrowser == null || mediaBrowser.getMediaController() == null) return;
        mediaBrowser.getMediaController().getTransportControls().rewind();
    }

    /**
     * Forward next track request to [MediaController] instance
     */
    public void next() {
        Log.d(TAG, "next()");
        if (mediaBrowser == null || mediaBrowser.getMediaController() == null) return;
        mediaBrowser.getMediaController().getTransportControls().skipToNext();
    }

    /**
     * Forward previous track request to [MediaController] instance
     */
    public void previous() {
        Log.d(TAG, "previous()");
        if (mediaBrowser == null || mediaBrowser.getMediaController() == null) return;
        mediaBrowser.getMediaController().getTransportControls().skipToPrevious();
    }

    /**
     * Forward seek request to [MediaController] instance
     *
     * @param _pos Playback position, measured in seconds
     */
    public void seekTo(float _pos) {
        Log.d(TAG, "seekTo(int _pos)");
        // Converts seconds to milliseconds before the cast, so 2.5 becomes 2500. The int cast
        // drops fractions of a millisecond and clamps values beyond the int range.
        _pos *= 1000;
        if (mediaBrowser == null || mediaBrowser.getMediaController() == null) return;
        mediaBrowser.getMediaController().getTransportControls().seekTo((int) _pos);
    }

    /**
     * Forward set volume request to player instance
     *
     * @param _volume Volume level
     */
    public void setVolume(float _volume) {
        if (invalidPlayer()) return;
        player.setVolume(_volume);
    }

    public float getVolume() {
        // The default 0 cannot be told apart from a real volume of 0.
        if (invalidPlayer()) return 0;
        return player.getVolume();
    }

    public void setRepeatMode(int _mode) {
        if (invalidPlayer()) return;
        player.setRepeatMode(_mode);
    }

    public void setShuffleModeEnabled(boolean _enabled) {
        if (invalidPlayer()) return;
        player.setShuffleModeEnabled(_enabled);
    }

    public boolean getShuffleModeEnabled() {
        if (invalidPlayer()) return false;
        return player.getShuffleModeEnabled();
    }

    public int getRepeatMode() {
        if (invalidPlayer()) return 0;
        return player.getRepeatMode();
    }

    /**
     * Get duration in seconds
     *
     * @return Duration in seconds
     */
    public float getDuration() {
        if (invalidPlayer()) return 0;
        // Casting before the division keeps the fraction, so 90500 ms gives 90.5 seconds rather
        // than 90.
        return (float) player.getDuration() / 1000;
    }

    /**
     * Get current playback position in seconds
     *
     * @return Current position in seconds
     */
    public float getCurrentPosition() {
        if (invalidPlayer()) return 0;
        return (float) player.getCurrentPosition() / 1000;
    }

    /**
     * Get current media item index
     *
     * @return Current media item index
     */
    public int getCurrentMediaItemIndex() {
        if (invalidPlayer()) return 0;
        return player.getCurrentMediaItemIndex();
    }

    /**
     * Get shuffle order
     *
     * @return Shuffle order
     */
    public int[] getShuffleOrder() {
        // Returns null rather than an empty array when no valid player exists.
        if (invalidPlayer()) return null;
        return player.getShuffleOrder();
    }

    /**
     * Get if any track is playing
     *
     * @return Play state
     */
    public boolean isPlaying() {
        if (invalidPlayer()) return false;
        return player.isPlaying();
    }

    public boolean isLoading() {
        if (invalidPlayer()) return false;
        return player.isLoading();
    }

    /**
     * Checks if there is any media item after current media item
     *
     * @return Result
     */
    public boolean hasNextMediaItem() {
        if (invalidPlayer()) return false;
        return player.hasNextMediaItem();
    }

    /**
     * Checks if there is any media item before current media item
     *
     * @return Result
     */
    public boolean hasPreviousMediaItem() {
        if (invalidPlayer()) return false;
        return player.hasPreviousMediaItem();
    }

    /**
     * Requests player to add a single media item
     *
     * @param _insertIndex Insert index
     * @param _uri         Uri of the media item
     */
    public void addMediaItem(int _insertIndex, String _uri) {
        if (invalidPlayer()) return;
        player.addMediaItem(_insertIndex, _uri);
    }

    /**
     * Requests player to remove a single media item
     *
     * @param _removalIndex Removal index
     */
    public void removeMediaItem(int _removalIndex) {
        if (invalidPlayer()) return;
        player.removeMediaItem(_removalIndex);
    }

    /**
     * Retrieve metadata from single media item
     *
     * @param _index Index of media item
     * @return MediaItem's metadata
     */
    public String retrieveMetadata(int _index) {
        if (invalidPlayer()) return null;
        return player.getMetadataDTOJsonString(_index);
    }

    /**
     * Fade in current media item
     *
     * @param _fadeSeconds Fade duration in seconds
     */
    public void fadeInCurrentMediaItem(float _fadeSeconds) {
        if (invalidPlayer()) return;
        player.fadeIn(_fadeSeconds);
    }

    /**
     * Fade out current media item
     *
     * @param _fadeSeconds Fade duration in seconds
     */
    public void fadeOutCurrentMediaItem(float _fadeSeconds) {
        if (invalidPlayer()) return;
        player.fadeOut(_fadeSeconds);
    }
}
