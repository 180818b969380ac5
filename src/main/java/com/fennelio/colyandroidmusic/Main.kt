/*
 * Forwards calls from the Unity player's current activity to the playback service and builds media
 * items from plain strings. initialize starts the service. The service publishes itself only once
 * the system creates it, so callers check isInitialized before createPlayer, then add items,
 * prepare and play. Every other method reaches the service through its companion instance and does
 * nothing, or returns 0, false or 1f, when no service is running. release frees the player side
 * and then stops the service with the same intent.
 */
package com.fennelio.colyandroidmusic

import android.app.Activity
import android.content.Intent
import android.util.Log

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.unity3d.player.UnityPlayer

import java.util.Base64

class Main private constructor() {
    /**
     * Both fields are set only by initialize and are read by isInitialized and release.
     */
    private var activity: Activity? = null
    private var intent: Intent? = null

    fun initialize() {
        // Any exception is logged and not rethrown, so callers learn of a failed start only
        // through isInitialized.
        try {
            activity = UnityPlayer.currentActivity
            intent = Intent(activity, ColyMediaSessionService::class.java)

            // startService returns before the service is created, so instance may still be null
            // right after this call.
            activity?.startService(intent)

            Log.d("coly_plugin", "Main initialize: Activity:$activity, intent:$intent")
        } catch (e: Exception) {
            Log.e("coly_plugin", "Main initialize Exception", e)
        }
    }

    fun createPlayer() {
        Log.d("coly_plugin", "Main createPlayer")
        // Does nothing while the service instance is unset, so it should follow a true
        // isInitialized.
        ColyMediaSessionService.instance?.createPlayerAndSession()
    }

    fun isInitialized(): Boolean {
        // True once initialize has run and the service has passed onCreate; it does not tell
        // whether createPlayer has built the player.
        val initialized = intent != null && activity != null && ColyMediaSessionService.instance != null
        Log.d("coly_plugin", "isInitialized:$initialized")
        return initialized
    }

    fun addMediaItem(uri: String, title: String, artist: String, artworkBase64: String, index: Int) {
        Log.d("coly_plugin", "addMediaItem: title:$title, artist:$artist　uri:$uri, index:$index")

        // The artwork string is decoded with the basic Base64 decoder; malformed input throws
        // IllegalArgumentException here and the item is not added.
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setArtworkData(Base64.getDecoder().decode(artworkBase64), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                    .build()
            )
            .build()

        ColyMediaSessionService.instance?.addMediaItem(mediaItem, index)
    }

    fun play() {
        Log.d("coly_plugin", "play")
        ColyMediaSessionService.instance?.play()
    }

    fun playAtIndex(index: Int) {
        Log.d("coly_plugin", "playAtIndex:$index")
        // Jumps to the item, prepares it and plays it; an out-of-range index does nothing.
        ColyMediaSessionService.instance?.seekMediaFromIndex(index)
    }

    fun prepare() {
        Log.d("coly_plugin", "prepare")
        ColyMediaSessionService.instance?.prepare()
    }

    fun pause() {
        Log.d("coly_plugin", "pause")
        ColyMediaSessionService.instance?.pause()
    }

    fun stop() {
        Log.d("coly_plugin", "stop")
        ColyMediaSessionService.instance?.stop()
    }

    fun seekTo(position: Long) {
        Log.d("coly_plugin", "position")
        ColyMediaSessionService.instance?.seekTo(position)
    }

    fun next() {
        Log.d("coly_plugin", "next")
        ColyMediaSessionService.instance?.nextMedia()
    }

    fun previous() {
        Log.d("coly_plugin", "previous")
        ColyMediaSessionService.instance?.previousMedia()
    }

    fun getCurrentMediaItemIndex(): Int {
        Log.d("coly_plugin", "getCurrentMediaItemIndex:${ColyMediaSessionService.instance?.getCurrentPlaylistIndex()}")
        // Returns 0 both for the first item and when there is no service.
        return ColyMediaSessionService.instance?.getCurrentPlaylistIndex() ?: 0
    }

    fun setVolume(value: Float) {
        Log.d("coly_plugin", "setVolume:$value")
        ColyMediaSessionService.instance?.setVolume(value)
    }

    fun isPlaying(): Boolean {
        return ColyMediaSessionService.instance?.isPlaying() ?: false
    }

    // 재생중!! 상관없이 로딩중일 때 true
    fun isLoading(): Boolean {
        Log.d("coly_plugin", "isPlaying:${ColyMediaSessionService.instance?.isLoading()}")
        return ColyMediaSessionService.instance?.isLoading() ?: false
    }

    fun getDuration(): Long {
        val duration = ColyMediaSessionService.instance?.getDuration() ?: 0L
        // Values under 1 become 0, including Media3's negative unknown-duration value.
        return if (duration < 1) 0L else duration
    }

    fun getCurrentPosition(): Long {
        return ColyMediaSessionService.instance?.getCurrentPosition() ?: 0L
    }

    fun getVolume(): Float {
        Log.d("coly_plugin", "getVolume:${ColyMediaSessionService.instance?.getVolume()}")
        return ColyMediaSessionService.instance?.getVolume() ?: 1f
    }

    fun getShuffleMode(): Boolean {
        val shuffleMode = ColyMediaSessionService.instance?.getShuffleMode()
        Log.d("coly_plugin", "getShuffleMode:$shuffleMode")
        return shuffleMode ?: false
    }

    fun setShuffleMode(enable: Boolean) {
        Log.d("coly_plugin", "setShuffleMode:$enable")
        ColyMediaSessionService.instance?.setShuffleMode(enable)
    }

    fun getRepeatMode(): Int {
        val repeatMode = ColyMediaSessionService.instance?.getRepeatMode()
        Log.d("coly_plugin", "getRepeatMode:$repeatMode")
        return repeatMode ?: 0
    }

    fun setRepeatMode(repeatMode: Int) {
        Log.d("coly_plugin", "setRepeatMode:$repeatMode")
        ColyMediaSessionService.instance?.setRepeatMode(repeatMode)
    }

    fun release() {
        Log.d("coly_plugin", "release")
        // The service clears its instance before stopService runs, so later calls here find no
        // service.
        ColyMediaSessionService.instance?.release()

        // Skipped when initialize never built an intent.
        intent?.let {
            activity?.stopService(it)
            Log.d("coly_plugin", "release stopService")
        }
    }
}
