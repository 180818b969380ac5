/*
 * Plays a Unity playlist through an ExoPlayer instance and links it to the Android media session,
 * a foreground media notification and Unity callbacks. Most operations are posted to a handler on
 * the main looper, so building, controlling and releasing the player run in the order they were
 * requested, on one thread. prepare builds the player and its media items and attaches a listener,
 * a media session connector and, when enabled, a notification manager. The listener then reports
 * state, errors and completion to Unity and refreshes cached duration, position and item index.
 * The getters answer from those cached fields, and release tears everything down and empties the
 * handler queue.
 */
package com.welvanix.media2.players;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.welvanix.media2.Media2;
import com.welvanix.media2.R;
import com.welvanix.media2.constants.PlayerMode;
import com.welvanix.media2.service.MediaBrowserService;
import com.welvanix.media2.settings.AudioAttributeSettings;
import com.welvanix.media2.settings.NotificationSettings;
import com.welvanix.media2.settings.PlayerSettings;
import com.welvanix.media2.unity.UnityListener;
import com.welvanix.media2.unity.UnityMetadata;
import com.welvanix.media2.unity.UnityPlaylist;
import com.welvanix.media2.utils.ExoPlayerExtensions;
import com.welvanix.tools.Converter;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ShuffleOrder;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * playlist, playOrder, isPlaying, isPrepared, isLoading and TAG are used here but not declared
 * here, so they come from BasePlayer. The cached flags are written both here and by the player
 * listener.
 */
public class RemotePlayer extends BasePlayer {

    /**
     * Null until the posted build in prepare runs, and null again after release. The posted
     * control tasks return early on null, because one can be dequeued after release has cleared
     * it.
     */
    public ExoPlayer player;
    /**
     * The player is built inside a task on this handler, so it is tied to the main looper. Its
     * listener callbacks and the posted control calls all run on that thread.
     */
    public final Handler exoHandler = new Handler(Looper.getMainLooper());
    /**
     * Latched true on the first STATE_READY. Until then a build also resets playOrder and applies
     * the cached volume, repeat and shuffle settings, and the first ready state fires onPrepared.
     */
    public boolean isInit = false;
    private PlayerNotificationManager playerNotificationManager;
    private MediaSessionConnector mediaSessionConnector;
    /**
     * Seeded from settings and kept in sync by the listener's onVolumeChanged, so a build that
     * runs before init restores the last level.
     */
    private float volume = 1f;
    /**
     * Milliseconds used both by the player's seek forward and back and by the session callbacks to
     * shift the cached position.
     */
    private final int seekIncrement;
    /**
     * Cached duration in ms, where 0 means not yet read. getDuration keeps re-reading it while it
     * is below 1.
     */
    private long duration = 0;
    /**
     * Refreshed every 250 ms only while isPlaying, and set directly by seeks and item changes, so
     * a read can lag the player by up to one poll.
     */
    private long currentPosition = 0;
    private int currentMediaItemIndex = 0;

    /**
     * Only reads settings and queues work. The player does not exist when the constructor returns.
     */
    public RemotePlayer(UnityPlaylist playlist) {
        isInit = false;
        this.playlist = playlist;
        volume = PlayerSettings.getVolume();
        seekIncrement = PlayerSettings.getSeekIncrement();
        currentMediaItemIndex = PlayerSettings.getCurrentMediaItemIndex();

        // prepare itself posts the build, so the queue runs this task, then the poller's first
        // run, and only then the player build.
        exoHandler.post(() -> prepare(PlayerSettings.playWhenReady, currentMediaItemIndex));
        // Polls the playback position while playing.
        exoHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isPlaying) {
                        currentPosition = player.getCurrentPosition();
                    }
                    // Reschedules itself until release clears the handler's queue.
                    exoHandler.postDelayed(this, 250);
                } catch (Exception e) {
                    Log.w(TAG, "Could not schedule position update for player", e);
                }
            }
        });
    }

    @Override
    public boolean isInvalid() {
        return false;
    }

    /**
     * Builds a new ExoPlayer over the whole playlist, starting at the start of item index, and
     * replaces any current player. The range check runs at once on the caller's thread; the build
     * is posted.
     */
    public void prepare(boolean playWhenReady, int index) {
        // Cleared so that a later notification cancellation counts as not caused by the system,
        // and onNotificationCancelled then releases the player.
        Media2.getInstance().releasedBySystem = false;
        // Checks the cached index, not the argument. Example: a 3-item playlist allows 0 to 2; a
        // cached index of 3 gives 2 < 3, so the player is released and nothing is built. An empty
        // playlist gives -1 < 0 and is released too.
        if (playlist.getCount() - 1 < getCurrentMediaItemIndex()) {
            Log.e(TAG, "Playlist index out of range");
            release();
            return;
        }

        exoHandler.post(() -> {
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            // The old instance is released before building, so a rebuild never leaves two players
            // alive.
            if (player != null) {
                player.release();
                player = null;
            }

            ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
            builder.setSeekForwardIncrementMs(seekIncrement);
            builder.setSeekBackIncrementMs(seekIncrement);
            // The false argument tells ExoPlayer not to request or react to audio focus itself.
            builder.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributeSettings.usage())
                            .setContentType(AudioAttributeSettings.contentType())
                            .setAllowedCapturePolicy(AudioAttributeSettings.allowedCapturePolicy())
                            .build(), false);

            // Live streams aim to play 5000 ms behind the live edge.
            builder.setMediaSourceFactory(new DefaultMediaSourceFactory(context).setLiveTargetOffsetMs(5000));
            // Minimum buffer 32768 ms, maximum 65536 ms, the settings value before playback
            // starts, and 1024 ms before it resumes after a rebuffer. The library requires the
            // pre-buffer value to be no larger than the minimum.
            builder.setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(32 * 1024, 2 * 32 * 1024, PlayerSettings.getPreBufferDuration(),
                            1024)
                    .build());
            player = builder.build();

            // A null uri is logged and skipped. The player's list is then shorter than the
            // playlist by one per skipped entry, and later entries sit at lower player indices.
            List<MediaItem> list = new ArrayList<>();
            for (int i = 0; i < playlist.getCount(); i++) {
                UnityMetadata metadata = playlist.mediaMetadata.get(i);
                String uri = metadata.uri;
                if (uri != null) {
                    MediaItem.Builder itemBuilder = new MediaItem.Builder();
                    itemBuilder.setUri(uri);
                    // Lets the player speed up to 2% to catch up with the live target offset.
                    itemBuilder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                            .setMaxPlaybackSpeed(1.02f)
                            .build());
                    // Only STREAMING_ASSETS playlists attach metadata to the item. The
                    // notification text comes from the playlist getters in the description adapter
                    // whatever the mode.
                    if(playlist.uriPathType == PlayerMode.STREAMING_ASSETS) {
                        itemBuilder.setMediaMetadata(metadata.getExoPlayerMetadata());
                    }

                    list.add(itemBuilder.build());
                } else {
                    Log.e(TAG, "Media Uri is null : " + i);
                }
            }

            // Before init, playOrder is rebuilt from the playlist count and the cached settings go
            // through the base setters. Any overridden hook they reach posts its work, so it runs
            // after this task, once player is assigned. Later builds keep the new player's
            // defaults for these settings.
            if (!isInit) {
                playOrder = Converter.GetIntegerArray(playlist.getCount());
                player.setMediaItems(list, index, 0);
                setVolume(volume);
                setRepeatMode(getRepeatMode());
                setShuffleModeEnabled(getShuffleModeEnabled());
            } else {
                player.setMediaItems(list, index, 0);
            }

            // Set before prepare, so playback starts as soon as the player reaches STATE_READY.
            player.setPlayWhenReady(playWhenReady);
            player.prepare();
            player.addListener(listener());

            // A new connector ties the service's media session to this player. setCallback
            // afterwards replaces the session's callback, so transport commands arrive at
            // MediaSessionCallback.
            mediaSessionConnector = new MediaSessionConnector(MediaBrowserService.getInstance().getMediaSession());
            mediaSessionConnector.setPlayer(player);
            MediaBrowserService.getInstance().getMediaSession().setCallback(new MediaSessionCallback());
            MediaBrowserService.getInstance().setPlaybackState(PlaybackStateCompat.STATE_NONE, 0);

            // When background control is off, playerNotificationManager stays null. Release and
            // setBackgroundControlsEnabled check for that.
            if (NotificationSettings.useBackgroundMediaControl()) {
                playerNotificationManager = exoNotificationBuilder().build();
                playerNotificationManager.setPlayer(player);
                playerNotificationManager.setUseChronometer(true);
                playerNotificationManager.setUsePlayPauseActions(true);
                // One button serves both stop and close. exoNotificationBuilder picks its icon
                // from the close setting.
                playerNotificationManager.setUseStopAction(NotificationSettings.useStopAction() || NotificationSettings.useCloseAction());

                playerNotificationManager.setUseRewindAction(NotificationSettings.useRewindAction());
                playerNotificationManager.setUseFastForwardAction(NotificationSettings.useFastForwardAction());
                playerNotificationManager.setUsePreviousAction(NotificationSettings.usePreviousAction());
                playerNotificationManager.setUseNextAction(NotificationSettings.useNextAction());

                playerNotificationManager.setUseRewindActionInCompactView(NotificationSettings.useRewindActionInCompactView());
                playerNotificationManager.setUseFastForwardActionInCompactView(NotificationSettings.useFastForwardActionInCompactView());
                playerNotificationManager.setUsePreviousActionInCompactView(NotificationSettings.usePreviousActionInCompactView());
                playerNotificationManager.setUseNextActionInCompactView(NotificationSettings.useNextActionInCompactView());

                // Links the notification's media style to the same session the connector drives.
                playerNotificationManager.setMediaSessionToken(mediaSessionConnector.mediaSession.getSessionToken());
            }
        });
    }

    @Override
    public void release() {
        exoHandler.post(() -> {
            if (player != null) {
                // Unity is told playback stopped only if it was playing, which avoids a redundant
                // false event.
                if (isPlaying) {
                    player.stop();
                    isPlaying = false;
                    UnityListener.getInstance().setIsPlayingChanged(false);
                }
                MediaBrowserService.getInstance().getMediaSession().release();
                // Passing true also removes the foreground notification before the service stops
                // itself.
                MediaBrowserService.getInstance().stopForeground(true);
                MediaBrowserService.getInstance().stopSelf();
                mediaSessionConnector.setPlayer(null);
                if (playerNotificationManager != null) {
                    playerNotificationManager.setPlayer(null);
                }
                player.release();
                player = null;
            }
            // Ends the position poller and any other action still queued for this player.
            exoHandler.removeCallbacksAndMessages(null);
        });
    }

    /**
     * Moves the existing player to the start of item index instead of rebuilding it. The pause and
     * the zeroing of the cache depend on the stored autoplay setting; the playWhenReady argument
     * still decides whether it plays after the seek. Example: STATE_ENDED calls this with 0 and
     * false, which rewinds to the first item and leaves it paused.
     */
    public void prepareMediaItem(int index, boolean playWhenReady) {
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }
            if (!PlayerSettings.playWhenReady) {
                player.pause();
                currentPosition = 0;
                duration = 0;
            }
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(index, 0);
        });
    }

    @Override
    public void reload(boolean autoPlay) {
        prepareMediaItem(PlayerSettings.getCurrentMediaItemIndex(), PlayerSettings.playWhenReady);
    }

    @Override
    public int getCurrentMediaItemIndex() {
        return currentMediaItemIndex;
    }

    @Override
    protected void onVolumeChanged(float volume) {
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }

            player.setVolume(volume);
        });
    }

    @Override
    protected void onRepeatModeChanged(int repeatMode) {
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }

            player.setRepeatMode(repeatMode);
        });
    }

    @Override
    protected void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }

            if (shuffleModeEnabled) {
                ShuffleOrder.DefaultShuffleOrder shuffleOrder = new ShuffleOrder.DefaultShuffleOrder(playOrder, playOrder.length);
                player.setShuffleOrder(shuffleOrder);
            }

            player.setShuffleModeEnabled(shuffleModeEnabled);
        });
    }

    @Override
    public int[] getShuffleOrder() {
        int count = playlist.getCount();
        if (playOrder == null) {
            playOrder = Converter.GetIntegerArray(count);
            if (getShuffleModeEnabled()) {
                Converter.ShuffleIntegerArray(playOrder);
            }
        }

        return playOrder;
    }

    @Override
    public long getDuration() {
        if (duration < 1) {
            exoHandler.post(() -> {
                if (player == null) {
                    return;
                }
                duration = player.getDuration();
            });
        }

        return duration;
    }

    @Override
    public long getCurrentPosition() {
        return currentPosition;
    }

    /**
     * A new listener is created for each build and attached to that player only. It runs on the
     * main looper.
     */
    private Player.Listener listener() {
        return new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(@Player.State int playbackState) {
                switch (playbackState) {
                    // Idle, for example after stop, clears isPrepared; the session's onPlay then
                    // prepares the player again.
                    case Player.STATE_IDLE:
                        isPrepared = false;
                        break;
                    case Player.STATE_BUFFERING:
                        // A buffering state is reported to Unity as loading, which is distinct
                        // from the buffering event sent by onIsLoadingChanged.
                        UnityListener.getInstance().setIsLoadingChanged(true);
                        isLoading = true;
                        break;
                    case Player.STATE_READY:
                        UnityListener.getInstance().setIsLoadingChanged(false);
                        isLoading = false;
                        isPrepared = true;
                        // The first ready state only: it latches isInit and sends Unity its first
                        // prepared event.
                        if (!isInit) {
                            isInit = true;
                            currentMediaItemIndex = player.getCurrentMediaItemIndex();
                            onPrepared();
                        }
                        break;
                    case Player.STATE_ENDED:
                        // Ends with a rewind to item 0, paused, when hasNextMediaItem reports
                        // none. Unity gets setComplete in both cases.
                        if (!hasNextMediaItem()) {
                            prepareMediaItem(0, false);
                        }
                        UnityListener.getInstance().setComplete();
                        break;
                }
            }

            @Override
            public void onVolumeChanged(float value) {
                // Keeps the cached level current for the next build.
                volume = value;
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                Log.d(TAG, "onMediaItemTransition");
                currentPosition = 0;
                onPrepared();
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                // ExoPlayer's isLoading means the source is fetching data, which can be true while
                // playing. Unity receives it as a buffering event.
                UnityListener.getInstance().setIsBufferingChanged(isLoading);
            }

            @Override
            public void onIsPlayingChanged(boolean playing) {
                // The player's report overrides the value the control methods set in advance.
                isPlaying = playing;
                UnityListener.getInstance().setIsPlayingChanged(playing);
            }

            @Override
            public void onPlayerError(PlaybackException e) {
                // Only HTTP data source errors reach Unity. For errors other than a bad response
                // code, the nested cause's message is sent, or the error's own without a cause.
                Throwable cause = e.getCause();
                if (cause instanceof HttpDataSource.HttpDataSourceException) {
                    HttpDataSource.HttpDataSourceException httpException = (HttpDataSource.HttpDataSourceException) cause;
                    if (httpException instanceof HttpDataSource.InvalidResponseCodeException) {
                        // For a bad response code, the outer exception's message is sent.
                        UnityListener.getInstance().setError(e.getMessage());
                    } else {
                        Throwable httpCause = httpException.getCause() != null ? httpException.getCause() : httpException;
                        String message = httpCause.getMessage();
                        // A null message becomes the text "null", so Unity always receives a
                        // string.
                        message = message == null ? "null" : message;
                        UnityListener.getInstance().setError(message);
                    }
                }
            }
        };
    }

    /**
     * Re-reads duration and index, has the playlist refresh the notification for the current item,
     * and signals Unity. At an item transition the new item may not be loaded yet, so the duration
     * can still be unknown; getDuration re-reads it later.
     */
    private void onPrepared() {
        if (player == null) {
            return;
        }
        duration = player.getDuration();
        currentMediaItemIndex = player.getCurrentMediaItemIndex();
        playlist.updateNotificationContents(player.getCurrentMediaItemIndex(), player.getDuration());
        UnityListener.getInstance().setPrepared();
    }

    private PlayerNotificationManager.Builder exoNotificationBuilder() {
        // Built with the service context, so the notification belongs to the service that the
        // listener below starts in the foreground.
        Context context = MediaBrowserService.getInstance();

        return new PlayerNotificationManager.Builder(context,
                NotificationSettings.id(),
                NotificationSettings.channelId())
                .setChannelNameResourceId(R.string.ChannelName)
                .setChannelDescriptionResourceId(R.string.ChannelDescription)
                .setChannelImportance(NotificationSettings.importance())
                .setSmallIconResourceId(R.mipmap.small_icon)
                .setMediaDescriptionAdapter(exoDescriptionAdapter)
                .setNotificationListener(exoNotificationListener)
                .setPlayActionIconResourceId(R.drawable.ic_play_arrow_black_36dp)
                .setPauseActionIconResourceId(R.drawable.ic_pause_black_36dp)
                .setStopActionIconResourceId(NotificationSettings.useCloseAction() ? R.drawable.baseline_close_black_36 : R.drawable.ic_stop_black_36dp)
                .setPreviousActionIconResourceId(R.drawable.ic_skip_previous_black_36dp)
                .setNextActionIconResourceId(R.drawable.ic_skip_next_black_36dp)
                .setRewindActionIconResourceId(R.drawable.ic_fast_rewind_black_36dp)
                .setFastForwardActionIconResourceId(R.drawable.ic_fast_forward_black_36dp);
    }

    /**
     * Each posted notification, updates included, keeps the service in the foreground. A
     * cancellation releases the player unless the system caused it.
     */
    private final PlayerNotificationManager.NotificationListener exoNotificationListener = new PlayerNotificationManager.NotificationListener() {
        @Override
        public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
            MediaBrowserService.getInstance().startForeground(notificationId, notification);
        }

        @Override
        public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
            // When releasedBySystem is set, release and the activity finish are skipped and only
            // the cached state below is reset.
            if (!Media2.getInstance().releasedBySystem) {
                release();
                if (NotificationSettings.useCloseAction() && NotificationSettings.useTerminateOnNotificationDismissed()) {
                    // Returns without the resets below, because the activity is being finished.
                    UnityPlayer.currentActivity.finishAndRemoveTask();
                    return;
                }
            }

            // Cleared so the next cancellation is handled as a normal one.
            Media2.getInstance().releasedBySystem = false;
            currentPosition = 0;
            duration = 0;
            isPlaying = false;
        }
    };

    /**
     * Looks up title, artist and artwork in the playlist by the player's current index, so they
     * match only while player and playlist indices line up.
     */
    private final PlayerNotificationManager.MediaDescriptionAdapter exoDescriptionAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
        @Override
        public CharSequence getCurrentContentTitle(Player player) {
            return playlist.getTitle(player.getCurrentMediaItemIndex());
        }

        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            // Tapping the notification opens the current Unity activity class with an immutable
            // intent. Returning null leaves the notification with no tap action.
            if (NotificationSettings.useReturnToApp()) {
                final Intent intent = new Intent(MediaBrowserService.getInstance(), UnityPlayer.currentActivity.getClass());
                return PendingIntent.getActivity(MediaBrowserService.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            }

            return null;
        }

        @Override
        public CharSequence getCurrentContentText(Player player) {
            return playlist.getArtist(player.getCurrentMediaItemIndex());
        }

        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            // Returns the bitmap directly and never uses the callback for a later load.
            return playlist.getArtwork(player.getCurrentMediaItemIndex());
        }
    };

    @Override
    protected void onMediaItemAdded(int index) {
        UnityMetadata metadata = playlist.mediaMetadata.get(index);
        int uriPathType = playlist.uriPathType;
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }
            String uri = metadata.uri;
            if (uri != null) {
                if (uri.startsWith("http")) {
                    MediaItem.Builder builder = new MediaItem.Builder();
                    builder.setUri(uri);
                    builder.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder()
                            .setMaxPlaybackSpeed(1.02f)
                            .build());
                    if(uriPathType == PlayerMode.STREAMING_ASSETS) {
                        builder.setMediaMetadata(metadata.getExoPlayerMetadata());
                    }
                    player.addMediaItem(builder.build());
                } else {
                    Log.e(TAG, "Media Uri is invalid : " + uri);
                }
            } else {
                Log.e(TAG, "Media Uri is null : " + index);
            }
        });
    }

    @Override
    protected void onMediaItemRemoved(int index) {
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }

            player.removeMediaItem(index);
        });
    }

    @Override
    public void fadeIn(float duration) {
        ExoPlayerExtensions.startFadeIn(player, (long) (duration * 1000));
    }

    @Override
    public void fadeOut(float duration) {
        ExoPlayerExtensions.startFadeOut(player, (long) (duration * 1000));
    }

    @Override
    public void setBackgroundControlsEnabled(boolean enable) {
        exoHandler.post(() -> {
            if (player == null || playerNotificationManager == null) {
                return;
            }
            if (enable) {
                playerNotificationManager.setPlayer(player);
            } else {
                playerNotificationManager.setPlayer(null);
            }
        });
    }

    @Override
    public void play() {
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }
            player.play();
            isPlaying = true;
        });
    }

    @Override
    public void play(int index) {
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }
            player.seekTo(index, 0);
            player.play();
            isPlaying = true;
        });
    }

    @Override
    public void pause() {
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }
            player.pause();
            isPlaying = false;
        });
    }

    @Override
    public void stop() {
        exoHandler.post(() -> {
            if (player == null) {
                return;
            }
            player.stop();
            isPlaying = false;
        });
    }

    /**
     * Receives transport commands from the media session after prepare installs it. These methods
     * call the player directly instead of posting to exoHandler.
     */
    public class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            Log.d(TAG, "MediaSessionCallback.onPlay");
            if (player == null) {
                return;
            }

            // isPrepared goes true on STATE_READY and false on STATE_IDLE, for example after stop.
            // Play then prepares the player again and seeks back to the cached item with
            // playWhenReady set to true.
            if (!isPrepared) {
                player.prepare();
                // The seek is posted, so player.prepare runs first. Setting isPrepared at once
                // means a second onPlay before ready takes the play branch.
                prepareMediaItem(currentMediaItemIndex, true);
                isPrepared = true;
            } else {
                player.play();
                isPlaying = true;
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "MediaSessionCallback.onPause");
            if (player == null) {
                return;
            }

            player.pause();
            isPlaying = false;
        }

        @Override
        public void onStop() {
            Log.d(TAG, "MediaSessionCallback.onStop");
            if (player == null) {
                return;
            }

            // With the close action enabled, stop turns into a full release and can also end the
            // activity. Otherwise only the cached values are zeroed, and Unity reads position 0.
            player.stop();
            if (NotificationSettings.useCloseAction()) {
                release();
                if (NotificationSettings.useTerminateOnNotificationDismissed()) {
                    UnityPlayer.currentActivity.finishAndRemoveTask();
                }
            } else {
                currentPosition = 0;
                duration = 0;
                isPlaying = false;
            }
        }

        @Override
        public void onFastForward() {
            Log.d(TAG, "MediaSessionCallback.onFastForward");
            if (player == null) {
                return;
            }

            player.seekForward();
            // The cache moves by the increment without the player's clamping to the item's bounds.
            // The poller overwrites it on its next run while playing.
            currentPosition += seekIncrement;
        }

        @Override
        public void onRewind() {
            Log.d(TAG, "MediaSessionCallback.onRewind");
            if (player == null) {
                return;
            }

            player.seekBack();
            // Example: with a 10000 ms increment at 4000 ms, the cache reads -6000 while the
            // player clamps to 0, until the next poll.
            currentPosition -= seekIncrement;
        }

        @Override
        public void onSkipToNext() {
            Log.d(TAG, "MediaSessionCallback.onSkipToNext");
            if (player == null) {
                return;
            }
            // Zeroed before the seek so that no read shows the previous item's position. The
            // transition callback zeroes it again.
            currentPosition = 0;
            player.seekToNext();
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "MediaSessionCallback.SkipToPrevious");
            if (player == null) {
                return;
            }
            currentPosition = 0;
            // ExoPlayer may restart the current item instead of moving back, depending on how far
            // into it playback is.
            player.seekToPrevious();
        }

        @Override
        public void onPrepare() {
            Log.d(TAG, "MediaSessionCallback.onPrepare");
        }

        @Override
        public void onSeekTo(long pos) {
            if (player == null) {
                return;
            }

            // Cached first, so a read right after the seek already shows the target position.
            currentPosition = pos;
            player.seekTo(pos);
        }
    }
}
