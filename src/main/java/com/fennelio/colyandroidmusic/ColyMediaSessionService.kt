/*
 * Runs an ExoPlayer inside a media session hosted by this service and offers playback and playlist
 * control as plain methods on the single live instance. The service publishes itself through the
 * companion instance in onCreate. createPlayerAndSession must then run before any other method has
 * an effect, because every control goes through mediaSession?.player and does nothing or returns a
 * default while the session is null. release frees the player, the session and the controller
 * connected back to this service, and clears instance; it runs from onDestroy and can also be
 * called directly.
 */
package com.fennelio.colyandroidmusic

import android.content.ComponentName
import android.content.Intent
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

@UnstableApi
class ColyMediaSessionService : MediaSessionService() {
    /**
     * Null until createPlayerAndSession runs and again after release; every player call reads
     * through it.
     */
    private var mediaSession: MediaSession? = null
    /**
     * Holds the connection of a controller to this service's own session, kept so release can free
     * it with releaseFuture.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    companion object {
        /**
         * Set in onCreate and cleared in release, so callers see null both before the system has
         * created the service and after teardown.
         */
        var instance: ColyMediaSessionService? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * Each call builds a fresh player, session and controller and stores them in the fields.
     */
    fun createPlayerAndSession() {
        val player = ExoPlayer.Builder(this)
            .build()

        mediaSession = MediaSession.Builder(this, player)
            .setCallback(CustomMediaSessionCallback())
            .build()

        // The token names this service class, so the controller connects back through onGetSession
        // to the session built just above.
        val sessionToken = SessionToken(
            this,
            ComponentName(this, ColyMediaSessionService::class.java)
        )

        controllerFuture = MediaController
            .Builder(this, sessionToken)
            .buildAsync()
        controllerFuture?.addListener({}, MoreExecutors.directExecutor())
    }

    private inner class CustomMediaSessionCallback: MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {

            // buildUpon().build() yields copies of the default player and session command sets, so
            // every connecting controller is accepted with the standard commands.
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailablePlayerCommands(
                    MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon().build()
                )
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().build()
                )
                .build()
        }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            return super.onSetMediaItems(
                mediaSession,
                controller,
                mediaItems,
                startIndex,
                startPositionMs
            )
        }
    }

    /**
     * Keeps the service running only while playback is meant to continue. It stops when paused,
     * when the list is empty, or when playback has ended. Without a player it does nothing.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaSession?.player ?: return
        if (!player.playWhenReady
            || player.mediaItemCount == 0
            || player.playbackState == Player.STATE_ENDED
        ) {
            stopSelf()
        }
    }

    /**
     * Returns null before createPlayerAndSession and after release.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        // Return a MediaSession to link with the MediaController that is making
        // this request.
        return mediaSession
    }

    override fun onDestroy() {
        // release runs first, so instance, player, session and controller are cleared before the
        // base class finishes its teardown.
        release()
        super.onDestroy()
    }

    fun addMediaItems(mediaItems: List<MediaItem>) {
        Log.d("coly_plugin", "addMediaItems Count:${mediaItems.size}, ${mediaSession?.player}")
        mediaSession?.player?.addMediaItems(mediaItems)
    }

    fun addMediaItem(mediaItem: MediaItem, index: Int) {
        Log.d("coly_plugin", "addMediaItem Title:${mediaItem.mediaMetadata.title}, ${mediaSession?.player}, index: $index")
        mediaSession?.player?.addMediaItem(index, mediaItem)
    }

    fun resetPlaylist() {
        // The guard skips removal on an empty playlist; with 3 items the call below removes
        // indices 0 up to 3 and leaves the playlist empty.
        if (getPlaylistCount() <= 0) {
            return
        }

        mediaSession?.player?.removeMediaItems(0, getPlaylistCount())
    }

    fun nextMedia() {
        // Does not wrap: with 5 items at index 4 the target is 5, which fails the bounds check in
        // seekMediaFromIndex, so nothing happens whatever the repeat mode.
        Log.d("coly_plugin", "next:${getCurrentPlaylistIndex() + 1}, ${mediaSession?.player}")
        seekMediaFromIndex(getCurrentPlaylistIndex() + 1)
    }

    fun previousMedia() {
        Log.d("coly_plugin", "previous:${getCurrentPlaylistIndex() - 1}, ${mediaSession?.player}")
        // At index 0 the target is -1, which the bounds check rejects, so there is no jump to the
        // last item.
        seekMediaFromIndex(getCurrentPlaylistIndex() - 1)
    }

    fun seekMediaFromIndex(index: Int) {
        // Out-of-range indices are ignored, so on an empty playlist every index returns here.
        if (index < 0 || index >= getPlaylistCount()) {
            return
        }

        // Starts the chosen item from its beginning, then prepares and plays, so a jump also works
        // from an idle or stopped player.
        mediaSession?.player?.seekTo(index, 0L)
        prepare()
        play()
    }

    fun isInitialized(): Boolean {
        return mediaSession?.player != null
    }

    fun play() {
        Log.d("coly_plugin", "play: isPlaying:${isPlaying()}, title:${mediaSession?.player?.currentMediaItem?.mediaMetadata?.title}, ${mediaSession?.player}")
        // Because of this guard, repeated calls leave a playing player as it is.
        if (!isPlaying()) {
            mediaSession?.player?.play()
        }
    }

    fun prepare() {
        Log.d("coly_plugin", "prepare, ${mediaSession?.player}")
        mediaSession?.player?.prepare()
    }

    fun pause() {
        // A player that is buffering with playWhenReady set reports not playing, so this leaves it
        // to start once it is ready.
        if (isPlaying()) {
            mediaSession?.player?.pause()
        }
    }

    /**
     * A paused player is stopped as well as a playing one.
     */
    fun stop() {
        mediaSession?.player?.stop()
    }

    fun seekTo(position: Long) {
        // Positions past the duration are rejected. While the duration is unknown Media3 reports
        // C.TIME_UNSET, a negative value, so every seek is refused until the duration is known.
        if (position < 0 || position > getDuration()) {
            return
        }

        mediaSession?.player?.seekTo(position)
    }

    fun setVolume(volume: Float) {
        mediaSession?.player?.volume = volume
    }

    fun getShuffleMode(): Boolean {
        return mediaSession?.player?.shuffleModeEnabled ?: false
    }

    fun setShuffleMode(enable: Boolean) {
        mediaSession?.player?.shuffleModeEnabled = enable
    }

    fun getRepeatMode(): Int {
        // 0 without a player, which equals Player.REPEAT_MODE_OFF.
        return mediaSession?.player?.repeatMode ?: 0
    }

    fun setRepeatMode(mode: Int) {
        mediaSession?.player?.repeatMode = mode
    }

    /**
     * A second call only logs, since instance and both fields are already null.
     */
    fun release() {
        Log.d("coly_plugin", "ColyMediaSessionService, release")

        // Cleared first, so the Main bridge stops routing calls here while teardown proceeds.
        ColyMediaSessionService.instance = null

        mediaSession?.let { session ->
            session.player.release()
            session.release()

            mediaSession = null
        }

        controllerFuture?.let {
            // Frees the controller, or cancels its connection if it is still pending.
            MediaController.releaseFuture(it)
            controllerFuture = null
        }
    }

    // mediaSession이 없으면 무조건 false
    fun isPlaying(): Boolean {
        return mediaSession?.player?.isPlaying ?: false
    }

    // 비디오가 로딩중 여부를 반환한다. mediaSession이 없으면 무조건 false
    fun isLoading(): Boolean {
        return mediaSession?.player?.isLoading ?: false
    }

    fun getDuration(): Long {
        // Passes Media3's value through unchanged, so an unknown duration comes back as
        // C.TIME_UNSET; only a missing player gives 0.
        return mediaSession?.player?.duration ?: 0L
    }

    fun getCurrentPosition(): Long {
        return mediaSession?.player?.currentPosition ?: 0L
    }

    fun getPlaylistCount(): Int {
        return mediaSession?.player?.mediaItemCount ?: 0
    }

    fun getCurrentPlaylistIndex(): Int {
        // 0 without a player, the same value as the first item.
        return mediaSession?.player?.currentMediaItemIndex ?: 0
    }

    fun getVolume(): Float {
        // 1f without a player, matching full volume.
        return mediaSession?.player?.volume ?: 1f
    }
}
