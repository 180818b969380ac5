/*
 * Bridges calls from the Unity player's activity to ColyMediaSessionService by forwarding each
 * playback command or query to the service's static instance. initialize starts the service from
 * the current Unity activity. Until that instance is non-null, every command does nothing and each
 * query returns a fixed default (0, 0L, false or 1f). Callers can poll isInitialized to learn when
 * createPlayer and the playlist calls will take effect. release frees the player and then stops
 * the service using the intent that initialize built.
 */
package com.zennovel.musicplayer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.unity3d.player.UnityPlayer

class Main private constructor() {

    /**
     * Kept so that release can stop the same service that initialize started. It stays null until
     * initialize builds the intent.
     */
    private var intent: Intent? = null
    private var activity: Activity? = null

    fun initialize() {
        // Any exception is logged and swallowed. If it is thrown before the intent is built, the
        // fields stay null and isInitialized keeps returning false.
        try {
            this.activity = UnityPlayer.currentActivity
            this.intent = Intent(this.activity, ColyMediaSessionService::class.java)
            this.activity?.startService(this.intent)
            Log.d("coly_plugin", "Main initialize: Activity:${this.activity}, intent:${this.intent}")
        } catch (e: Exception) {
            Log.e("coly_plugin", "Main initialize Exception", e)
        }
    }

    fun createPlayer() {
        Log.d("coly_plugin", "Main createPlayer")
        // Does nothing while the service instance is still null. startService only requests the
        // start, so callers should check isInitialized before calling this.
        ColyMediaSessionService.instance?.createPlayerAndSession()
    }

    fun isInitialized(): Boolean {
        // All three conditions must hold. A set activity and intent only mean the start was
        // requested, while a non-null instance shows the service is actually reachable.
        val isInitialized = (this.intent != null && this.activity != null && ColyMediaSessionService.instance != null)
        Log.d("coly_plugin", "isInitialized:$isInitialized")
        return isInitialized
    }

    fun addMediaItem(uri: String, title: String, artist: String, artworkPath: String, index: Int) {
        Log.d("coly_plugin", "addMediaItem: title:$title, artist:$artist　uri:$uri, index:$index")
        val metadata = MediaMetadata.Builder()
            .setExtras(Bundle())
            .setTitle(title)
            .setArtist(artist)
            .build()
        // Stores the artwork path under the key artwork_path in the extras. The non-null assertion
        // relies on the Bundle passed to setExtras on the builder above.
        metadata.extras!!.putString("artwork_path", artworkPath)
        val mediaItem = MediaItem.Builder()
            .setUri(uri)
            .setMediaMetadata(metadata)
            .build()
        ColyMediaSessionService.instance?.addMediaItem(mediaItem, index)
    }

    fun play() {
        Log.d("coly_plugin", "play")
        ColyMediaSessionService.instance?.play()
    }

    fun playAtIndex(index: Int) {
        Log.d("coly_plugin", "playAtIndex:$index")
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
        // When there is no service, this returns 0, which cannot be told apart from the first
        // playlist item.
        return ColyMediaSessionService.instance?.getCurrentPlaylistIndex() ?: 0
    }

    fun setVolume(volume: Float) {
        Log.d("coly_plugin", "setVolume:$volume")
        ColyMediaSessionService.instance?.setVolume(volume)
    }

    fun isPlaying(): Boolean {
        return ColyMediaSessionService.instance?.isPlaying() ?: false
    }

    fun isLoading(): Boolean {
        Log.d("coly_plugin", "isPlaying:${ColyMediaSessionService.instance?.isLoading()}")
        return ColyMediaSessionService.instance?.isLoading() ?: false
    }

    fun getDuration(): Long {
        val duration = ColyMediaSessionService.instance?.getDuration() ?: 0L
        // Any zero or negative value is reported as 0, so an unset duration such as -1 reaches the
        // caller as 0.
        return if (duration < 1) 0 else duration
    }


    fun getCurrentPosition(): Long {
        return ColyMediaSessionService.instance?.getCurrentPosition() ?: 0L
    }

    fun getVolume(): Float {
        Log.d("coly_plugin", "getVolume:${ColyMediaSessionService.instance?.volume}")
        // When there is no service, this reports 1f, full volume.
        return ColyMediaSessionService.instance?.volume ?: 1f
    }

    fun getShuffleMode(): Boolean {
        val shuffleMode = ColyMediaSessionService.instance?.shuffleMode
        Log.d("coly_plugin", "getShuffleMode:$shuffleMode")
        return shuffleMode ?: false
    }

    fun setShuffleMode(enable: Boolean) {
        Log.d("coly_plugin", "setShuffleMode:$enable")
        ColyMediaSessionService.instance?.shuffleMode = enable
    }

    fun getRepeatMode(): Int {
        val repeatMode = ColyMediaSessionService.instance?.repeatMode
        Log.d("coly_plugin", "getRepeatMode:$repeatMode")
        // When there is no service, this reports 0.
        return repeatMode ?: 0
    }

    fun setRepeatMode(repeatMode: Int) {
        Log.d("coly_plugin", "setRepeatMode:$repeatMode")
        ColyMediaSessionService.instance?.repeatMode = repeatMode
    }

    fun release() {
        Log.d("coly_plugin", "release")
        ColyMediaSessionService.instance?.release()
        // The service is stopped only if initialize got as far as building the intent. Because
        // release runs on the instance first, the player is freed before the service stops.
        if (this.intent != null) {
            this.activity?.stopService(this.intent)
            Log.d("coly_plugin", "release stopService")
        }
    }

}
