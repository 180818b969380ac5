/*
 * Runs as the media browser service that owns a media session and handles audio focus. On creation
 * it stores itself in a static instance, creates and activates a session whose token clients
 * connect through, and asks Media2 to build its player. MediaBrowser and other code then reach the
 * session, metadata and playback state through getInstance. Media button intents arriving in
 * onStartCommand are routed into the session. Audio focus is requested and abandoned on demand,
 * and each focus change maps through AudioFocusRequestSettings to an action that pauses, resumes
 * or changes Media2's volume. Fields saved by those actions let a later resume restore the volume
 * and playback, and destruction or task removal releases the session, clears notifications and
 * releases Media2.
 */
package com.welvanix.media2.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.welvanix.media2.Media2;
import com.welvanix.media2.settings.AudioAttributeSettings;
import com.welvanix.media2.settings.AudioFocusRequestSettings;
import com.welvanix.media2.settings.AudioFocusRequestSettings.AudioFocusChangeAction;

import java.util.List;

public class MediaBrowserService extends MediaBrowserServiceCompat implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = MediaBrowserService.class.getSimpleName();
    /**
     * Root id handed to every client; onLoadChildren lists no items under it.
     */
    private static final String MEDIA_ROOT_ID = "root";

    /**
     * Null until onCreate runs.
     */
    private static MediaBrowserService instance;

    private MediaSessionCompat mediaSession;

    private AudioFocusRequest audioFocusRequest;

    /**
     * Gates requestAudioFocus and abandonAudioFocus so that a repeated call does nothing; it is
     * cleared by any handled focus loss.
     */
    private boolean isAudioFocused = false;
    /**
     * Latest focus change code handled by onAudioFocusChange, starting at AUDIOFOCUS_NONE.
     */
    public int audioFocusState = AudioManager.AUDIOFOCUS_NONE;

    /**
     * Set by a pause action when it actually paused playback, and consumed by the next resume.
     */
    private boolean focusPlaying = false;
    /**
     * Paired with focusVolume: true while a volume saved by a pause, mute, quiet or max action is
     * still waiting to be restored.
     */
    private boolean focusVolumeSaved = false;
    private float focusVolume = 1.0f;

    /**
     * Null until onCreate creates the session.
     */
    public MediaSessionCompat getMediaSession() { return mediaSession; }

    public static MediaBrowserService getInstance() {
        return instance;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onCreate() {
        Log.w(TAG, "onCreate()");
        super.onCreate();

        // The instance is published before the session exists, so a caller reaching
        // getMediaSession in between would get null.
        instance = this;

        // Start a new MediaSession
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this.getApplicationContext(),
                0,
                new Intent(Intent.ACTION_MEDIA_BUTTON),
                PendingIntent.FLAG_IMMUTABLE
        );

        // The PendingIntent broadcasts ACTION_MEDIA_BUTTON with request code 0 and is passed as
        // the session's media button receiver, with no component name.
        mediaSession = new MediaSessionCompat(this, TAG, null, pendingIntent);
        // Publishing the token is what lets a connecting MediaBrowserCompat read it through
        // getSessionToken in MediaBrowser.onConnected.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setActive(true);

        // The player is built only after the instance and the active session are in place.
        Media2.getInstance().buildPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        handleIntent(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    private void handleIntent(Intent intent) {
        // A null intent, one without an action or a call made before the session exists is
        // ignored.
        if (intent == null || intent.getAction() == null || mediaSession == null) {
            return;
        }

        // MediaButtonReceiver extracts the key event from the intent and dispatches it to the
        // session's controller.
        MediaButtonReceiver.handleIntent(mediaSession, intent);
    }

    public void setMediaMetadata(MediaMetadataCompat mediaMetadata) {
        // Requires onCreate to have run, since mediaSession is null before it.
        mediaSession.setMetadata(mediaMetadata);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void setPlaybackState(int playbackState, int currentTime) {
        // Every state advertises the same action set, whatever playbackState is.
        PlaybackStateCompat playbackStateCompat = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_STOP
                                | PlaybackStateCompat.ACTION_PAUSE
                                | PlaybackStateCompat.ACTION_PLAY
                                | PlaybackStateCompat.ACTION_REWIND
                                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                                | PlaybackStateCompat.ACTION_FAST_FORWARD
                                | PlaybackStateCompat.ACTION_SEEK_TO)
                .setState(playbackState, currentTime, 1f)
                .build();
        // Controllers receive this state; MediaBrowser's controllerCallback forwards it to Unity.
        // For example, STATE_PLAYING with currentTime 5000 is reported as position 5000 ms at
        // speed 1.
        mediaSession.setPlaybackState(playbackStateCompat);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        // The session is released first, so setMediaMetadata and setPlaybackState can no longer be
        // used once teardown starts.
        mediaSession.release();
        stopForeground(true);
        stopSelf();

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the service's own.
        notificationManager.cancelAll();

        Media2.getInstance().release();

        super.onDestroy();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved");
        // Removing the app's task runs the same teardown as onDestroy before the superclass
        // handles the removal.
        mediaSession.release();
        stopForeground(true);
        stopSelf();

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        Media2.getInstance().release();

        super.onTaskRemoved(rootIntent);
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        Log.d(TAG, "onGetRoot");
        // Every caller gets the root, whatever its package, uid or hints.
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        Log.d(TAG, "onLoadChildren");
        // Sends null rather than a list, so no children are ever returned.
        result.sendResult(null);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void requestAudioFocus() {
        Log.d(TAG, "Requesting Audio Focus");

        if (isAudioFocused) {
            return;
        }

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
        audioAttributes.setUsage(AudioAttributeSettings.usage());
        audioAttributes.setContentType(AudioAttributeSettings.contentType());
        // setAllowedCapturePolicy exists only from API 29, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            audioAttributes.setAllowedCapturePolicy(AudioAttributeSettings.allowedCapturePolicy());
        }

        final AudioAttributes audioAttributeBuild = audioAttributes.build();

        // The focus request uses GAIN_TRANSIENT_MAY_DUCK. A request granted at once sets
        // isAudioFocused; a delayed grant sets it later in onAudioFocusChange.
        audioFocusRequest = new AudioFocusRequest
                .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(audioAttributeBuild)
                .setAcceptsDelayedFocusGain(AudioFocusRequestSettings.acceptsDelayedFocusGain())
                .setWillPauseWhenDucked(AudioFocusRequestSettings.willPauseWhenDucked())
                .setOnAudioFocusChangeListener(this)
                .build();

        // Both AUDIOFOCUS_REQUEST_FAILED and AUDIOFOCUS_REQUEST_DELAYED leave the flag false.
        isAudioFocused = audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void abandonAudioFocus() {
        Log.d(TAG, "Abandoning Audio Focus");

        // After any handled focus loss the flag is already false, so this call returns without
        // abandoning the stored request.
        if (!isAudioFocused) {
            return;
        }

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Abandons the same request object that requestAudioFocus built last.
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
        isAudioFocused = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Each handled case records the code, runs the action configured for it and sets the focus
        // flag; losses clear the flag so the next requestAudioFocus asks again. Codes not listed,
        // such as AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, change nothing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                audioFocusState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

                audioFocusChangeAction(AudioFocusRequestSettings.actionLossTransientCanDuck());

                isAudioFocused = false; // To reinitialize
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "AudioManager.AUDIOFOCUS_LOSS_TRANSIENT");
                audioFocusState = AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;

                audioFocusChangeAction(AudioFocusRequestSettings.actionLossTransient());

                isAudioFocused = false; // To reinitialize
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "AudioManager.AUDIOFOCUS_LOSS");
                audioFocusState = AudioManager.AUDIOFOCUS_LOSS;

                audioFocusChangeAction(AudioFocusRequestSettings.actionLoss());

                isAudioFocused = false; // To reinitialize
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                Log.d(TAG, "AudioManager.AUDIOFOCUS_GAIN_TRANSIENT");
                audioFocusState = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;

                audioFocusChangeAction(AudioFocusRequestSettings.actionGainTransient());

                isAudioFocused = true;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "AudioManager.AUDIOFOCUS_GAIN");
                audioFocusState = AudioManager.AUDIOFOCUS_GAIN;

                audioFocusChangeAction(AudioFocusRequestSettings.actionGain());

                isAudioFocused = true;
                break;
        }
    }

    /**
     * Pause saves the volume and pauses, resume restores the volume an action saved and plays again
     * if the latest pause paused, mute mutes, quiet ducks to 0.2, and max sets full volume.
     * ACTION_NONE and any other code do nothing.
     */
    private void audioFocusChangeAction(int actionCode) {
        switch (actionCode) {
            // Example: playing at volume 0.8 when a loss maps to PAUSE saves 0.8 and pauses; a
            // gain mapped to RESUME later sets 0.8 again and plays.
            case AudioFocusChangeAction.ACTION_PLAYBACK_PAUSE:
                // Overwritten on every pause action, so a pause that finds playback stopped
                // cancels any pending resume.
                focusPlaying = Media2.getInstance().isPlaying();
                if (focusPlaying) {
                    focusVolumeSaved = true;
                    focusVolume = Media2.getInstance().getVolume();
                    Media2.getInstance().pause();
                }
                break;
            case AudioFocusChangeAction.ACTION_PLAYBACK_RESUME:
                // The flag is cleared after restoring, so a second resume leaves the volume alone.
                if (focusVolumeSaved) {
                    focusVolumeSaved = false;
                    Media2.getInstance().setVolume(focusVolume);
                }
                // Playback resumes only if the latest pause action paused it.
                if (focusPlaying) {
                    focusPlaying = false;
                    Media2.getInstance().play();
                }
                break;
            case AudioFocusChangeAction.ACTION_VOLUME_MUTE:
                // Example: playing at 0.6 saves 0.6 and mutes; a later resume restores 0.6 but
                // plays again only if a pause had set focusPlaying.
                if (Media2.getInstance().isPlaying()) {
                    // The volume is saved before muting so that resuming can restore it later.
                    focusVolume = Media2.getInstance().getVolume();
                    focusVolumeSaved = true;
                    Media2.getInstance().setVolume(0);
                }
                break;
            case AudioFocusChangeAction.ACTION_VOLUME_QUIET:
                // Example: playing at 0.7 saves 0.7 and ducks to 0.2 until a resume restores 0.7.
                if (Media2.getInstance().isPlaying()) {
                    focusVolume = Media2.getInstance().getVolume();
                    focusVolumeSaved = true;
                    Media2.getInstance().setVolume(0.2f);
                }
                break;
            case AudioFocusChangeAction.ACTION_VOLUME_MAX:
                // Even raising to full volume saves the current level first, so a resume returns
                // to it.
                if (Media2.getInstance().isPlaying()) {
                    focusVolume = Media2.getInstance().getVolume();
                    focusVolumeSaved = true;
                    Media2.getInstance().setVolume(1.0f);
                }
                break;
        }
    }
}
