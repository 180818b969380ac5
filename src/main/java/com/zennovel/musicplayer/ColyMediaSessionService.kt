/*
 * A media3 playback service that owns one ExoPlayer wrapped in a MediaSession and forwards
 * playlist, transport and setting calls to that player. Callers reach the running service through
 * the companion instance, which onCreate sets and release clears. createPlayerAndSession must run
 * before the other methods take effect. Until then each call finds a null session, so it does
 * nothing or returns a default such as 0, false or 1.0. On each media item transition, an
 * "artwork_path" extra in the item's metadata is turned into a file Uri and written back into the
 * current item, and onDestroy frees the player, the session and the controller future through
 * release.
 */
package com.zennovel.musicplayer

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import java.io.File

class ColyMediaSessionService: MediaSessionService() {
    companion object {
        /**
         * Null before onCreate and again after release, so callers must check it before use.
         */
        var instance: ColyMediaSessionService? = null
            private set
    }

    private var mediaSession: MediaSession? = null
    /**
     * Future for a MediaController that connects back to this service's own session; its
     * completion listener does nothing, and release frees it.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    /**
     * Builds the player, session and controller; the playlist and transport methods below stay
     * no-ops until this has run.
     */
    fun createPlayerAndSession() {
        val player = ExoPlayer.Builder(this)
            .build()

        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val metadata = mediaItem?.mediaMetadata ?: return
                // An item with no extras returns early, and a missing key falls back to the empty
                // default, so loadArtwork is skipped.
                val artworkPath = (metadata.extras ?: return).getString("artwork_path", "")!!
                if (artworkPath.isNotEmpty()) {
                    loadArtwork(artworkPath)
                }
            }
        })

        mediaSession = MediaSession.Builder(this, player)
            .setCallback(CustomMediaSessionCallback())
            .build()

        // The token names this same service, so the controller built below is handed mediaSession
        // through onGetSession.
        val sessionToken = SessionToken(this, ComponentName(this, ColyMediaSessionService::class.java))
        controllerFuture = MediaController.Builder(this, sessionToken).buildAsync().apply {
            addListener({

            }, MoreExecutors.directExecutor())
        }
    }

    private fun loadArtwork(artworkPath: String) {
        // Any exception thrown here, including a failed non-null assertion, stops inside this
        // method, so the player listener callback returns normally.
        try {
            updateArtworkFromUri(artworkPath)
        } catch (e: Exception) {
            Log.e("Yamada", "Failed to load artwork", e)
        }
    }

    /**
     * A path with no existing file yields null, and updateArtworkFromUri then sets a null artwork
     * Uri on the rebuilt metadata.
     */
    private fun getFileUri(filePath: String): Uri? {
        val cacheFile = File(filePath)
        return if (cacheFile.exists()) {
            Uri.fromFile(cacheFile)
        } else {
            null
        }
    }

    /**
     * Starts from the player's combined mediaMetadata, not the item's own metadata, adds the
     * artwork Uri, and swaps the rebuilt item in at the current index.
     */
    fun updateArtworkFromUri(artworkPath: String) {
        val fileUri = getFileUri(artworkPath)
        // Throws at mediaItem!! when the player has no current item. loadArtwork catches and
        // logs this.
        val mediaItem = mediaSession?.player?.currentMediaItem?.buildUpon()?.apply {
            setMediaMetadata(
                mediaSession?.player!!.mediaMetadata.buildUpon()
                    .setArtworkUri(fileUri)
                    .build()
            )
        }?.build()

        mediaSession?.player?.replaceMediaItem(
            mediaSession?.player!!.currentMediaItemIndex,
            mediaItem!!
        )
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Task removal stops the service only when nothing is playing or due to play: paused,
        // empty playlist, or playback ended. Otherwise playback continues after the app is swiped
        // away. Does nothing if createPlayerAndSession was never called.
        val player = mediaSession?.player ?: return
        if (!player.playWhenReady
            || player.mediaItemCount == 0
            || player.playbackState == Player.STATE_ENDED) {
            stopSelf()
        }
    }

    /**
     * Every connecting controller gets the same session, or null before createPlayerAndSession has
     * run.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? {
        return mediaSession
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    fun addMediaItems(mediaItems: List<MediaItem>) {
        Log.d("coly_plugin", "addMediaItems Count:" + mediaItems.size + ", " + mediaSession?.player)
        mediaSession?.player?.addMediaItems(mediaItems)
    }

    fun addMediaItem(mediaItem: MediaItem, index: Int) {
        Log.d("coly_plugin", "addMediaItem Title:" + mediaItem.mediaMetadata.title + ", " + mediaSession?.player + ", index: " + index)
        mediaSession?.player?.addMediaItem(index, mediaItem)
    }

    /**
     * Removes the range 0 to count, the whole playlist; with 3 items this calls
     * removeMediaItems(0, 3).
     */
    fun resetPlaylist() {
        if (getPlaylistCount() <= 0)
            return

        mediaSession?.player?.removeMediaItems(0, getPlaylistCount())
    }

    /**
     * There is no wraparound. With 5 items at index 4 the target is 5, which seekMediaFromIndex
     * rejects, so nothing happens.
     */
    fun nextMedia() {
        Log.d("coly_plugin", "next:" + (getCurrentPlaylistIndex() + 1) + ", " + mediaSession?.player)
        seekMediaFromIndex(getCurrentPlaylistIndex() + 1)
    }

    /**
     * On the first item the target is -1, which is rejected, so this does nothing.
     */
    fun previousMedia() {
        Log.d("coly_plugin", "previous:" + (getCurrentPlaylistIndex() - 1) + ", " + mediaSession?.player)
        seekMediaFromIndex(getCurrentPlaylistIndex() - 1)
    }

    /**
     * Out-of-range indices are ignored. A valid one starts that item at position 0, then calls
     * prepare and play, so playback starts even from an idle or stopped player.
     */
    fun seekMediaFromIndex(index: Int) {
        if (index >= 0 && index < getPlaylistCount()) {
            mediaSession?.player?.seekTo(index, 0)
            prepare()
            play()
        }
    }

    fun isInitialized(): Boolean {
        return mediaSession?.player != null
    }

    fun play() {
        Log.d("coly_plugin", "play: isPlaying:" + isPlaying() + ", title:" + mediaSession?.player?.currentMediaItem?.mediaMetadata?.title + ", " + mediaSession?.player)
        if (!isPlaying()) {
            mediaSession?.player?.play()
        }
    }

    fun prepare() {
        Log.d("coly_plugin", "prepare, " + mediaSession?.player)
        mediaSession?.player?.prepare()
    }

    fun pause() {
        if (isPlaying()) {
            mediaSession?.player?.pause()
        }
    }

    fun stop() {
        mediaSession?.player?.stop()
    }

    /**
     * Positions outside 0 to getDuration() are dropped. While the duration is unknown the player
     * reports C.TIME_UNSET, which is negative, so every seek is rejected.
     */
    fun seekTo(position: Long) {
        if (position < 0 || position > getDuration()) {
            return
        } else {
            mediaSession?.player?.seekTo(position)
        }
    }

    fun setVolume(volume: Float) {
        mediaSession?.player?.setVolume(volume)
    }

    val volume: Float
        get() {
            return mediaSession?.player?.volume ?: 1.0F
        }

    var shuffleMode: Boolean
        get() {
            return mediaSession?.player?.shuffleModeEnabled ?: false
        }
        set(value) {
            mediaSession?.player?.shuffleModeEnabled = value
        }
    /**
     * Holds a raw Player.REPEAT_MODE_* value; the fallback 0 matches REPEAT_MODE_OFF.
     */
    var repeatMode: Int
        get() {
            return mediaSession?.player?.repeatMode ?: 0
        }
        set(value) {
            mediaSession?.player?.repeatMode = value
        }

    /**
     * Also runs from onDestroy. Each field is set to null after it is freed, so a later call skips
     * those steps.
     */
    fun release() {
        Log.d("coly_plugin", "ColyMediaSessionService, release")
        instance = null
        // Inside run the receiver is the session, so release() below is MediaSession.release and
        // not this method calling itself.
        mediaSession?.run {
            player.release()
            release()
            mediaSession = null
        }
        controllerFuture?.run {
            MediaController.releaseFuture(this)
            controllerFuture = null
        }
    }

    fun isPlaying(): Boolean {
        return mediaSession?.player?.isPlaying ?: false
    }

    fun isLoading(): Boolean {
        return mediaSession?.player?.isLoading ?: false
    }

    fun getDuration(): Long {
        return mediaSession?.player?.duration ?: 0L
    }

    fun getCurrentPosition(): Long {
        return mediaSession?.player?.currentPosition ?: 0L
    }

    fun getPlaylistCount(): Int {
        return mediaSession?.player?.mediaItemCount ?: 0
    }

    /**
     * Returns 0 when there is no player, which looks the same as being on the first item.
     */
    fun getCurrentPlaylistIndex(): Int {
        return mediaSession?.player?.currentMediaItemIndex ?: 0
    }

    /**
     * Accepts every controller. The buildUpon().build() calls copy the default player and session
     * command sets without adding or removing any.
     */
    private inner class CustomMediaSessionCallback : MediaSession.Callback {
        override fun onConnect(
            session: MediaSession,
            controller: MediaSession.ControllerInfo
        ): MediaSession.ConnectionResult {
            val availablePlayerCommand = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon().build()
            val availableSessionCommand = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().build()
            val connectionResult = MediaSession.ConnectionResult
                .AcceptedResultBuilder(session)
                .setAvailablePlayerCommands(availablePlayerCommand)
                .setAvailableSessionCommands(availableSessionCommand)
                .build()

            return connectionResult
        }

        /**
         * Adds nothing to the default handling of items set by a controller.
         */
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs)
        }
    }
}
