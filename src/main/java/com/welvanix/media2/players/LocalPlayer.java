/*
 * Plays the items of a Unity playlist one at a time, building a fresh MediaPlayer for each item in
 * _prepare and reporting state to the MediaBrowserService session and notification. The current
 * item is stored as a position in PlayerSettings and mapped to a playlist index through playOrder
 * by getCurrentMediaItemIndex. While a MediaPlayer is preparing, isLoading is true and the public
 * controls queue their underscore versions in onPreparedRunnable; the prepared listener ends
 * loading, runs that queue in order, then starts playback if playWhenReady is set or the previous
 * item was playing. MediaSessionCallback turns session and notification button presses into the
 * same controls and refreshes the notification built by buildNotification.
 */
package com.welvanix.media2.players;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.VolumeShaper;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.welvanix.media2.Media2;
import com.welvanix.media2.R;
import com.welvanix.media2.service.DeleteIntentBroadcastReceiver;
import com.welvanix.media2.service.MediaBrowser;
import com.welvanix.media2.service.MediaBrowserService;
import com.welvanix.media2.settings.NotificationSettings;
import com.welvanix.media2.settings.PlayerSettings;
import com.welvanix.media2.unity.UnityListener;
import com.welvanix.media2.unity.UnityPlaylist;
import com.welvanix.media2.utils.DownloadTask;
import com.welvanix.tools.Converter;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 *  Plays the Unity playlist with an Android MediaPlayer and drives the media session
 *  and the media notification of the MediaBrowserService.
 */

public class LocalPlayer extends BasePlayer {
    // Notification action ids used by buildMediaAction
    private static final int ACTION_PLAY_PAUSE = 0;
    private static final int ACTION_STOP = 1;
    private static final int ACTION_SKIP_TO_NEXT = 2;
    private static final int ACTION_SKIP_TO_PREVIOUS = 3;
    private static final int ACTION_FAST_FORWARD = 4;
    private static final int ACTION_REWIND = 5;

    /**
     * The active MediaPlayer, replaced by _prepare for every item; it is null only after release()
     * runs, which the control methods check before touching it and which isInvalid reports.
     */
    private MediaPlayer player;
    /**
     * Last values read from the player; while loading or after release they are returned
     * unchanged, so callers see the previous item's values until the new one is prepared.
     */
    private long currentPosition, duration;
    /**
     * Controls called while isLoading is true are appended here in call order and run once by the
     * prepared listener, which then clears the list; entries queued before a failed load stay
     * until a later prepare succeeds.
     */
    private final List<Runnable> onPreparedRunnable = new ArrayList<>();
    /**
     * isForeground is set only by the first session onPlay and is not reset in this class;
     * wasPlaying is captured by _prepare for the prepared listener; isDownloadMode picks between a
     * downloaded file and an app asset.
     */
    private boolean isForeground, isDownloadMode, wasPlaying = false;

    /**
     * With a null playlist the constructor returns before building playOrder, preparing or binding
     * the session callback, leaving only a bare MediaPlayer; otherwise the MediaBrowserService
     * instance must already exist.
     */
    public LocalPlayer(UnityPlaylist playlist, boolean isDownloadMode) {
        this.playlist = playlist;
        player = new MediaPlayer();
        this.isDownloadMode = isDownloadMode;

        if (playlist == null) {
            Log.e(TAG, "Playlist is null");
            return;
        }

        // playOrder gets one entry per playlist item; getCurrentMediaItemIndex maps the stored
        // position through it.
        playOrder = Converter.GetIntegerArray(getPlaylistCount());
        Log.d(TAG, "playOrder: " + Arrays.toString(playOrder));

        // Starts loading the current item at once; controls arriving before it is prepared are
        // queued.
        _prepare();

        MediaBrowserService.getInstance().getMediaSession().setCallback(new MediaSessionCallback());
        // STATE_NONE at position 0 stays until a control or session call reports another state.
        MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_NONE, 0);
    }


    @Override
    public boolean isPlaying() {
        // After release there is no player to ask, so this reports not playing.
        if (player == null) {
            return false;
        }
        return player.isPlaying();
    }

    @Override
    public int getCurrentMediaItemIndex() {
        // A stored position past the playlist end logs and yields item 0: with 3 items a stored 5
        // returns 0. Otherwise, when playOrder covers the position it maps through it, e.g.
        // playOrder {2,0,1} and position 1 give item 0; without playOrder the raw position is the
        // index.
        if (PlayerSettings.getCurrentMediaItemIndex() >= getPlaylistCount()) {
            Log.e(TAG, "PlayerSettings.getCurrentMediaItemIndex() is out of range");
            return 0;
        }
        if (playOrder != null && playOrder.length - 1 >= PlayerSettings.getCurrentMediaItemIndex()) {
            return playOrder[PlayerSettings.getCurrentMediaItemIndex()];
        }
        return PlayerSettings.getCurrentMediaItemIndex();
    }

    @Override
    protected void onRepeatModeChanged(int repeatMode) {
        if (player != null) {
            // Repeat mode 1 repeats the current item
            boolean looping = repeatMode == REPEAT_MODE_ONE;
            player.setLooping(looping);
        }
    }

    @Override
    protected void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        // Looks up the current item through playOrder and stores where syncIndex finds that value,
        // so playOrder must be non-null and the stored position in range when shuffle changes.
        PlayerSettings.setCurrentMediaItemIndex(syncIndex(playOrder[PlayerSettings.getCurrentMediaItemIndex()]));
    }

    public void resetShuffleOrder() {
        // Re-applies the stored shuffle setting; onMediaItemAdded and onMediaItemRemoved call this
        // after the playlist changes.
        setShuffleModeEnabled(PlayerSettings.getShuffleModeEnabled());
    }

    /**
     * Returns the last position j whose playOrder value equals orderValue, or 0 when none matches:
     * with {2,0,1} and orderValue 1 it returns 2.
     */
    private int syncIndex(int orderValue) {
        int i = 0;
        for (int j = 0; j < playOrder.length; j++) {
            if (orderValue == playOrder[j]) {
                i = j;
            }
        }
        return i;
    }

    /**
     * While a load is running the step is queued so it acts on the new player once prepared;
     * otherwise it runs now. The other public controls follow the same pattern.
     */
    public void seekToPrevious() {
        if (isLoading) {
            onPreparedRunnable.add(this::_seekToPrevious);
        } else {
            _seekToPrevious();
        }
    }

    void _seekToPrevious() {
        boolean isPlaying = this.isPlaying();
        // More than 1000 ms into the item, it restarts the item instead of moving back, reporting
        // playing or paused at 0 from the state sampled before the seek.
        if (player != null && getCurrentPosition() > 1000) {
            player.seekTo(0);
            if (isPlaying) {
                MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_PLAYING, 0);
            } else {
                MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_PAUSED, 0);
            }
            return;
        }

        // Otherwise the stored position steps back one; at position 0 nothing happens unless
        // repeat is REPEAT_MODE_ALL, which wraps to the last position, e.g. 3 with 4 items.
        if (PlayerSettings.getCurrentMediaItemIndex() != 0) {
            PlayerSettings.setCurrentMediaItemIndex(PlayerSettings.getCurrentMediaItemIndex() - 1);
        } else {
            // Only repeat mode 2 wraps around the playlist
            if (PlayerSettings.getRepeatMode() != REPEAT_MODE_ALL) {
                return;
            }
            PlayerSettings.setCurrentMediaItemIndex(getPlaylistCount() - 1);
        }

        // Loads the new position; _prepare records whether the old item was playing so the
        // prepared listener can resume.
        prepare();
    }

    public void seekToNext() {
        if (isLoading) {
            onPreparedRunnable.add(this::_seekToNext);
        } else {
            _seekToNext();
        }
    }

    void _seekToNext() {
        // The last position only wraps to 0 under REPEAT_MODE_ALL; in other modes the current item
        // stays and nothing is reloaded.
        if (PlayerSettings.getCurrentMediaItemIndex() != getPlaylistCount() - 1) {
            PlayerSettings.setCurrentMediaItemIndex(PlayerSettings.getCurrentMediaItemIndex() + 1);
        } else {
            if (PlayerSettings.getRepeatMode() != REPEAT_MODE_ALL) {
                return;
            }
            PlayerSettings.setCurrentMediaItemIndex(0);
        }

        prepare();
    }

    public void seekBack() {
        if (isLoading) {
            onPreparedRunnable.add(this::_seekBack);
        } else {
            _seekBack();
        }
    }

    /**
     * position is in milliseconds, as MediaPlayer.seekTo takes it.
     */
    public void seekTo(final int position) {
        if (isLoading) {
            onPreparedRunnable.add(() -> _seekTo(position));
        } else {
            _seekTo(position);
        }
    }

    void _seekTo(int position) {
        if (player == null) {
            return;
        }

        player.seekTo(position);
        // Reports STATE_PLAYING with the requested position to the service.
        MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_PLAYING, position);
    }

    void _seekBack() {
        if (player == null) {
            return;
        }
        // The seek stays in the item only while the result is above 0: at 12000 ms with a 10000 ms
        // increment it goes to 2000; at 8000 (or exactly 10000) it calls seekToPrevious, which
        // restarts the item because more than 1000 ms have played.
        if (getCurrentPosition() - PlayerSettings.getSeekIncrement() > 0) {
            player.seekTo((int) getCurrentPosition() - PlayerSettings.getSeekIncrement());
        } else {
            seekToPrevious();
        }
    }

    public void seekForward() {
        if (isLoading) {
            onPreparedRunnable.add(this::_seekForward);
        } else {
            _seekForward();
        }
    }

    void _seekForward() {
        if (player == null) {
            return;
        }
        // Seeks forward only when the result is before the end: with a 180000 ms item at 175000
        // and increment 10000, 185000 is not below the duration, so it moves to the next item
        // instead.
        if (getCurrentPosition() + PlayerSettings.getSeekIncrement() < getDuration()) {
            player.seekTo((int) getCurrentPosition() + PlayerSettings.getSeekIncrement());
        } else {
            seekToNext();
        }
    }


    @Override
    public void play() {
        if (isLoading) {
            onPreparedRunnable.add(this::_play);
        } else {
            _play();
        }
    }

    void _play() {
        if (player == null) {
            return;
        }
        // release() returns early until this flag is set, so the player and service are only torn
        // down after a play call.
        isPrepared = true;
        player.start();
        setIsPlaying(true);
    }

    @Override
    public void play(final int trackIndex) {
        if (isLoading) {
            onPreparedRunnable.add(() -> _play(trackIndex));
        } else {
            _play(trackIndex);
        }
    }

    /**
     * trackIndex is stored as a position and passes through playOrder when read back; playback
     * after the reload depends on playWhenReady or wasPlaying in the prepared listener.
     */
    void _play(int trackIndex) {
        if (player == null) {
            return;
        }
        isPrepared = true;
        PlayerSettings.setCurrentMediaItemIndex(trackIndex);
        prepare();
    }

    private void setIsPlaying(boolean isPlaying) {
        if (this.isPlaying == isPlaying) {
            return;
        }
        this.isPlaying = isPlaying;
    }

    private void setIsLoading(boolean isLoading) {
        if (this.isLoading == isLoading) {
            return;
        }
        this.isLoading = isLoading;
    }

    @Override
    public void pause() {
        if (isLoading) {
            onPreparedRunnable.add(this::_pause);
        } else {
            _pause();
        }
    }

    /**
     * Session state is not reported here; the session callbacks report it themselves.
     */
    void _pause() {
        if (player == null) {
            return;
        }
        player.pause();
        setIsPlaying(false);
    }

    @Override
    public void stop() {
        if (isLoading) {
            onPreparedRunnable.add(this::_stop);
        } else {
            _stop();
        }
    }

    /**
     * After MediaPlayer.stop the player needs preparing again before it can start; prepare() does
     * that by building a new player.
     */
    void _stop() {
        if (player == null) {
            return;
        }
        player.stop();
        setIsPlaying(false);
    }

    @Override
    public long getDuration() {
        // While loading, the previous item's duration is returned; MediaPlayer reports
        // milliseconds.
        if (!isLoading && player != null) {
            duration = player.getDuration();
        }
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        // MediaPlayer can throw IllegalStateException for position queries in some states; the
        // cached value is returned then.
        try {
            if (!isLoading && player != null) {
                currentPosition = player.getCurrentPosition();
            }
        } catch (Exception e) {
            Log.d(TAG, "getCurrentPosition: " + e.getMessage());
        }
        return currentPosition;
    }

    @Override
    protected void onVolumeChanged(float volume) {
        // The same volume is applied to both channels.
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    @Override
    public void release() {
        // Before any play call has set isPrepared, release does nothing at all, including for the
        // failure paths in _prepare.
        if (!isPrepared) {
            return;
        }
        if (player != null) {
            player.stop();
            player.release();
            // Clearing the reference makes isInvalid true and turns the player-checking controls
            // into no-ops; the service also leaves the foreground and stops itself.
            player = null;

            MediaBrowserService.getInstance().stopForeground(true);
            MediaBrowserService.getInstance().stopSelf();

            setIsLoading(false);
            setIsPlaying(false);
        }
    }

    public void prepare() {
        _prepare();
    }

    @Override
    public void reload(boolean isDownloadMode) {
        // Switches the source mode and reloads the current item with it.
        this.isDownloadMode = isDownloadMode;
        _prepare();
    }

    /**
     * wasPlaying is read before the old player is released, because the new player replaces it and
     * isPlaying would then report false. The prepared listener uses it to resume playback on the
     * new item.
     */
    void _prepare() {
        // The index is mapped through playOrder, so it is checked against playlist.getCount();
        // past the end, release() runs and loading ends so queued controls do not wait forever.
        int mediaItemIndex = getCurrentMediaItemIndex();
        wasPlaying = isPlaying();
        if (playlist.getCount() - 1 < mediaItemIndex) {
            Log.e(TAG, "Playlist index out of range");
            release();
            setIsLoading(false);
            return;
        }

        String uri = playlist.getUri(mediaItemIndex);

        // An empty URI is reported to Unity as a missing item and ends the load the same way.
        if (uri.isEmpty()) {
            UnityListener.getInstance().setError("Failed to initiate MediaPlayer: MediaItem doesn't exist.");
            Log.e(TAG, "Failed to initiate MediaPlayer: MediaItem doesn't exist.");
            release();
            setIsLoading(false);
            return;
        }

        // A playing item is stopped through Media2 before the player is released. Only the
        // MediaPlayer is freed: the service stays in the foreground across a track change.
        if (player != null) {
            if (player.isPlaying()) {
                Media2.getInstance().stop();
            }
            player.release();
        }
        // The stored volume is applied to the new player, and isLoading is raised before any
        // source work so controls from here on are queued.
        float volume = PlayerSettings.getVolume();
        player = new MediaPlayer();
        setIsLoading(true);

        // Download mode treats the URI as a remote file cached in the app's external files
        // directory; otherwise the URI names a file inside the app's assets.
        boolean result = isDownloadMode ? getDownloadAsset(uri) : getStreamingAsset(uri);

        // On failure no listeners are attached here and prepareAsync is not called. Loading ends,
        // so later control calls run instead of waiting for a prepare that never comes.
        if (!result) {
            setIsLoading(false);
            return;
        }

        // Listeners are attached before prepareAsync so the prepared callback cannot be missed;
        // looping follows REPEAT_MODE_ONE.
        player.setVolume(volume, volume);
        player.setLooping(PlayerSettings.getRepeatMode() == REPEAT_MODE_ONE);
        player.setOnPreparedListener(onPlaybackStateChangedReady());
        player.setOnCompletionListener(onPlaybackStateChangedEnded());
        player.prepareAsync();
    }

    private boolean getDownloadAsset(String uri) {
        String packageName = UnityPlayer.currentActivity.getPackageName();
        // The cached file name is the text after the last slash, e.g. a/b/song.mp3 gives song.mp3
        // in the app's external files directory.
        String urlName = uri.substring(uri.lastIndexOf('/') + 1);
        String filePath = "/storage/emulated/0/Android/data/" + packageName + "/files/" + urlName;

        // An existing cached file is used directly; otherwise the download runs and future.get()
        // blocks the calling thread until it finishes.
        if (!new File(filePath).exists()) {
            PowerManager powerManager = (PowerManager) UnityPlayer.currentActivity.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            // The partial wake lock keeps the CPU awake during the blocking download; its
            // ten-minute timeout releases it even if get() does not return.
            wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);

            Future<String> future = new DownloadTask(UnityListener.getInstance()).download(uri);
            try {
                String localPathUri = future.get();
                wakeLock.release();
                // The download answers its URL on success, and an error text (or null when
                // interrupted) otherwise: a failure is reported and falls through to return false.
                if (uri.equals(localPathUri)) {
                    try {
                        player.setDataSource(localPathUri);
                        return true;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                UnityListener.getInstance().setError(localPathUri);
            } catch (InterruptedException | ExecutionException e) {
                wakeLock.release();
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                player.setDataSource(filePath);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        // Reached after a failed download has been reported to Unity.
        return false;
    }

    /**
     * Opens the URI as an asset path; AssetManager.openFd only works for assets stored
     * uncompressed in the package.
     */
    private boolean getStreamingAsset(String uri) {
        try {
            AssetFileDescriptor afd = UnityPlayer.currentActivity.getAssets().openFd(uri);
            if (afd == null) {
                UnityListener.getInstance().setError("Failed to initiate WelvanixPlayer: MediaItem doesn't exist.");
                Log.e(TAG, "Failed to initiate WelvanixPlayer: MediaItem doesn't exist.");
                setIsLoading(false);
                return false;
            }
            player.setDataSource(afd);
            // MediaPlayer no longer needs the descriptor once setDataSource returns, so it is
            // closed straight away.
            afd.close();
        } catch (IOException ex) {
            Log.e(TAG, "There was an error loading this media source");
            Throwable cause = ex.getCause();
            // The cause's message is reported when there is one, since it usually says more than
            // the wrapping exception; release() then only acts after a play call.
            UnityListener.getInstance().setError(cause != null ? cause.getMessage() : ex.getMessage());
            ex.printStackTrace();
            release();
            return false;
        }
        return true;
    }


    private MediaPlayer.OnPreparedListener onPlaybackStateChangedReady() {
        return mp -> {
            // Loading ends first so the queued underscore methods and getDuration act on the new
            // player; the notification then gets the new item's duration.
            setIsLoading(false);

            playlist.updateNotificationContents(getCurrentMediaItemIndex(), getDuration());

            // Queued controls run in the order they were called.
            for (Runnable r : onPreparedRunnable) {
                r.run();
            }
            onPreparedRunnable.clear();

            UnityListener.getInstance().setPrepared();
            // When the browser is not connected yet, playback is deferred to the connection
            // callback; assigning it replaces any callback stored earlier.
            if (PlayerSettings.playWhenReady || wasPlaying) {
                if (MediaBrowser.isConnected) {
                    Media2.getInstance().play();
                } else {
                    MediaBrowser.onConnectedCallback = () -> Media2.getInstance().play();
                }
            }
        };
    }

    private MediaPlayer.OnCompletionListener onPlaybackStateChangedEnded() {
        return mp -> {

            // With REPEAT_MODE_ONE the player is looping, so there is nothing to advance.
            if (PlayerSettings.getRepeatMode() == REPEAT_MODE_ONE) {
                return;
            }

            // Advances unless this is the last item with repeat off, in which case Unity is told
            // playback completed: with 3 items on the last one, repeat off signals completion and
            // REPEAT_MODE_ALL wraps to the first.
            if (getCurrentMediaItemIndex() != getPlaylistCount() - 1 || PlayerSettings.getRepeatMode() != REPEAT_MODE_OFF) {
                _seekToNext();
            } else {
                UnityListener.getInstance().setComplete();
            }
        };
    }


    /**
     * Receives transport controls from the media session, including presses on the notification
     * buttons, whose PendingIntents come from MediaButtonReceiver; each handler returns early once
     * the player is released.
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            Log.d(TAG, "MediaSessionCallback.onPlay");
            if (player == null) {
                return;
            }
            // The first onPlay promotes the service to the foreground with the notification when
            // background media control is on. The flag is set before that setting is checked, so
            // with it off later calls take the else branch, whose updateNotification returns early
            // for the same setting.
            if (!isForeground) {
                play();
                isForeground = true;
                if (!NotificationSettings.useBackgroundMediaControl()) {
                    return;
                }
                MediaBrowserService.getInstance().startForeground(NotificationSettings.id(), buildNotification());
                MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition());
            } else {
                play();
                MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition());
                updateNotification();
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "MediaSessionCallback.onPause");
            if (player == null) {
                return;
            }
            // Pauses the player directly rather than through pause(), so the call is not queued
            // during a load and the isPlaying field is left as it was.
            player.pause();
            MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition());

            updateNotification();
        }

        @Override
        public void onStop() {
            Log.d(TAG, "MediaSessionCallback.onStop");

            // Only a playing item is stopped; with the close action the service leaves the
            // foreground and stops, and the Unity activity also finishes when terminate-on-dismiss
            // is on. Otherwise the state is reported paused at 0.
            if (player == null || !player.isPlaying()) {
                return;
            }

            player.stop();
            if (NotificationSettings.useCloseAction()) {
                MediaBrowserService.getInstance().stopForeground(true);
                MediaBrowserService.getInstance().stopSelf();
                if (NotificationSettings.useTerminateOnNotificationDismissed()) {
                    UnityPlayer.currentActivity.finishAndRemoveTask();
                }
            } else {
                MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_PAUSED, 0);
                updateNotification();
            }
        }

        @Override
        public void onSkipToNext() {
            Log.d(TAG, "MediaSessionCallback.onSkipToNext");
            if (player == null) {
                return;
            }
            // The skip state is reported before moving; the notification is rebuilt right away,
            // while the next item may still be loading, so its play or pause button reflects the
            // new player.
            MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, player.getCurrentPosition());
            seekToNext();
            updateNotification();
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "MediaSessionCallback.SkipToPrevious");
            if (player == null) {
                return;
            }
            MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, player.getCurrentPosition());
            seekToPrevious();
            updateNotification();
        }

        @Override
        public void onFastForward() {
            Log.d(TAG, "MediaSessionCallback.onFastForward");
            if (player == null) {
                return;
            }
            // The seek happens first so the reported state carries the resulting position.
            seekForward();
            MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_FAST_FORWARDING, player.getCurrentPosition());
            updateNotification();
        }

        @Override
        public void onRewind() {
            Log.d(TAG, "MediaSessionCallback.onRewind");
            if (player == null) {
                return;
            }
            seekBack();
            MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_REWINDING, player.getCurrentPosition());
            updateNotification();
        }

        @Override
        public void onSeekTo(long pos) {
            if (player == null) {
                return;
            }
            // The session position in milliseconds is narrowed to int for MediaPlayer.seekTo.
            seekTo((int) pos);
            MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition());
        }
    }

    @Override
    public void fadeIn(float duration) {
        // Fades only a playing item; the linear curve runs from the current volume to full over
        // duration seconds, e.g. 2.5 becomes 2500 ms, with curve times normalised to 0..1.
        if (!isPlaying()) {
            return;
        }

        float startVolume = getVolume();
        VolumeShaper.Configuration shaper = new VolumeShaper.Configuration.Builder().setCurve(new float[] {0f, 1f},
                new float[] {startVolume, 1f}).setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR).setDuration((long) (duration * 1000L)).build();
        player.createVolumeShaper(shaper).apply(VolumeShaper.Operation.PLAY);
    }

    @Override
    public void fadeOut(float duration) {
        // Ramps the current volume to 0 over the same kind of curve, then stops.
        if (!isPlaying()) {
            return;
        }

        float startVolume = getVolume();
        VolumeShaper.Configuration shaper = new VolumeShaper.Configuration.Builder().setCurve(new float[] {0f, 1f},
                new float[] {startVolume, 0f}).setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR).setDuration((long) (duration * 1000L)).build();
        player.createVolumeShaper(shaper).apply(VolumeShaper.Operation.PLAY);

        // The no-argument Handler posts to the calling thread's Looper, so this must be called on
        // a thread that has one; stop() runs when the fade ends.
        new Handler().postDelayed(this::stop, (long) (duration * 1000L));
    }

    @Override
    public void setBackgroundControlsEnabled(boolean enable) {
        // Enabling posts the notification with the service in the foreground; disabling removes it
        // with stopForeground(true) while the service keeps running.
        if (enable) {
            MediaBrowserService.getInstance().startForeground(NotificationSettings.id(), buildNotification());
        } else {
            MediaBrowserService.getInstance().stopForeground(true);
        }
    }

    public Notification buildNotification() {
        MediaBrowserService mbs = MediaBrowserService.getInstance();

        // The channel has to exist before a notification is posted to it on Android 8 and later.
        createChannel(mbs);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mbs, NotificationSettings.channelId());
        List<Integer> compactViewActions = new ArrayList<>();
        int actionIndex = -1;

        // Add custom buttons to the notification if their respective settings are true.
        // The action index tracks each button's position for the compact view.
        if (NotificationSettings.usePreviousAction() && hasPreviousMediaItem()) {
            // Buttons are added in the fixed order previous, rewind, play/pause, fast forward,
            // next, stop; actionIndex counts added buttons so compact view gets their positions.
            // With previous and fast forward off and rewind and next in compact view: rewind 0,
            // play/pause 1, next 2, giving {0,1,2}.
            builder.addAction(buildMediaAction(ACTION_SKIP_TO_PREVIOUS));
            actionIndex++;
            if (NotificationSettings.usePreviousActionInCompactView()) {
                compactViewActions.add(actionIndex);
            }
        }
        if (NotificationSettings.useRewindAction()) {
            builder.addAction(buildMediaAction(ACTION_REWIND));
            actionIndex++;
            if (NotificationSettings.useRewindActionInCompactView()) {
                compactViewActions.add(actionIndex);
            }
        }
        // Play/pause is always added and always shown in compact view.
        builder.addAction(buildMediaAction(ACTION_PLAY_PAUSE));
        actionIndex++;
        compactViewActions.add(actionIndex);
        if (NotificationSettings.useFastForwardAction()) {
            builder.addAction(buildMediaAction(ACTION_FAST_FORWARD));
            actionIndex++;
            if (NotificationSettings.useFastForwardActionInCompactView()) {
                compactViewActions.add(actionIndex);
            }
        }
        if (NotificationSettings.useNextAction() && hasNextMediaItem()) {
            builder.addAction(buildMediaAction(ACTION_SKIP_TO_NEXT));
            actionIndex++;
            if (NotificationSettings.useNextActionInCompactView()) {
                compactViewActions.add(actionIndex);
            }
        }
        if (NotificationSettings.useStopAction() || NotificationSettings.useCloseAction()) {
            // Stop is added last and not counted, so it is never listed in compact view and the
            // earlier indices stay valid.
            builder.addAction(buildMediaAction(ACTION_STOP));
        }

        // Convert the arraylist of compactActionButtons ints to an array of int[]
        int[] compactActionArray = compactViewActions.stream().mapToInt(i -> i).toArray();

        if (NotificationSettings.useReturnToApp()) {
            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                Log.w(TAG, "Cannot return to the app: UnityPlayer.currentActivity is null.");
            } else {
                Intent openApp = new Intent(MediaBrowserService.getInstance(), activity.getClass());
                // The flags bring an existing activity forward instead of starting a new instance;
                // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
                openApp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(MediaBrowserService.getInstance(), 0, openApp, PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(pendingIntent);
            }
        }


        if (NotificationSettings.useTerminateOnNotificationDismissed()) {
            Context context = null;
            if(UnityPlayer.currentActivity != null) {
                context = UnityPlayer.currentActivity.getApplicationContext();
            }
            if (context == null) {
                Log.w(TAG, "Cannot terminate app on notification dismiss: Context is null.");
            } else {
                // Dismissing the notification sends this broadcast to
                // DeleteIntentBroadcastReceiver.
                Intent intent = new Intent(MediaBrowserService.getInstance(), DeleteIntentBroadcastReceiver.class);
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                builder.setDeleteIntent(pendingIntent);
            }
        }


        // Title, artist and artwork are read at the mapped item index; the MediaStyle cancel
        // button sends ACTION_STOP, which reaches onStop.
        int id = getCurrentMediaItemIndex();


        // Add the metadata for the currently playing track
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setSmallIcon(R.mipmap.small_icon)
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(mbs.getSessionToken())
                        .setShowActionsInCompactView(compactActionArray).setShowCancelButton(true)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(mbs, PlaybackStateCompat.ACTION_STOP)))
                .setContentTitle(playlist.getTitle(id))
                .setContentText(playlist.getArtist(id))
                .setLargeIcon(playlist.getArtwork(id));

        return builder.build();
    }

    private NotificationCompat.Action buildMediaAction(int action) {
        // Each action's PendingIntent dispatches a media button event that the session routes to
        // MediaSessionCallback.
        Context context =  MediaBrowserService.getInstance().getApplicationContext();
        switch (action) {
            case ACTION_PLAY_PAUSE:
                // The play or pause button is picked from the live player, so player must be
                // non-null when the notification is built.
                if (!player.isPlaying()) {
                    return new NotificationCompat.Action(R.drawable.ic_play_arrow_black_36dp, "Play",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PLAY));
                } else {
                    return new NotificationCompat.Action(R.drawable.ic_pause_black_36dp, "Pause",
                            MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_PAUSE));
                }
            case ACTION_SKIP_TO_PREVIOUS:
                return new NotificationCompat.Action(R.drawable.ic_skip_previous_black_36dp, "Skip Backward",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS));
            case ACTION_SKIP_TO_NEXT:
                return new NotificationCompat.Action(R.drawable.ic_skip_next_black_36dp, "Skip Forward",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_SKIP_TO_NEXT));
            case ACTION_STOP:
                // The stop button shows a close icon when the close action is enabled, since
                // onStop then shuts the service down.
                return new NotificationCompat.Action(NotificationSettings.useCloseAction() ? R.drawable.baseline_close_black_36 : R.drawable.ic_stop_black_36dp, "Stop",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP));
            case ACTION_REWIND:
                return new NotificationCompat.Action(R.drawable.ic_fast_rewind_black_36dp, "Seek Backward",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_REWIND));
            case ACTION_FAST_FORWARD:
                return new NotificationCompat.Action(R.drawable.ic_fast_forward_black_36dp, "Seek Forward",
                        MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_FAST_FORWARD));
            // Unknown action ids give null.
            default:
                return null;
        }
    }


    // Creates the notification channel if it doesn't exist yet
    private void createChannel(MediaBrowserService context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel name comes from the Unity activity's resources, so that activity must exist
        // on first creation; an existing channel is kept as it is, and Android does not let an app
        // raise its importance afterwards.
        if (notificationManager.getNotificationChannel(NotificationSettings.channelId()) == null) {
            NotificationChannel channel = new NotificationChannel(NotificationSettings.channelId(),
                            UnityPlayer.currentActivity.getResources().getString(R.string.ChannelName),
                            NotificationSettings.importance());
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void updateNotification() {
        // Without background media control no notification is posted or refreshed.
        if (!NotificationSettings.useBackgroundMediaControl()) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) MediaBrowserService.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces the notification already shown.
        notificationManager.notify(NotificationSettings.id(), buildNotification());
    }

    @Override
    protected void onMediaItemAdded(int mediaItemIndex) {
        // A changed playlist re-applies the shuffle setting.
        resetShuffleOrder();
    }

    @Override
    protected void onMediaItemRemoved(int mediaItemIndex) {
        resetShuffleOrder();
    }

    @Override
    public boolean isInvalid() {
        // True only after release() has cleared the player.
        return player == null;
    }
}
