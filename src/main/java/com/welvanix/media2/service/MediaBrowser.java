/*
 * Connects a media browser client to MediaBrowserService as soon as it is constructed. On
 * connection it builds a media controller from the service's session token, attaches it to the
 * activity and registers a callback. The callback turns playback state changes into playing,
 * loading and error signals on the UnityListener singleton, using the previous state kept in a
 * static field to decide when loading or playing has ended. The static isConnected and
 * onConnectedCallback let other code check the connection or queue one action for when it arrives.
 * On connection it also points the service's session at a PendingIntent that reopens the
 * activity's class.
 */
package com.welvanix.media2.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.welvanix.media2.unity.UnityListener;

public class MediaBrowser {

    private final static String TAG = MediaBrowser.class.getSimpleName();

    private final Activity activity;
    private final MediaBrowserCompat browser;
    /**
     * Null until the first onConnected, so getMediaController returns null before then.
     */
    private MediaControllerCompat controller;

    /**
     * Run by the next onConnected and then set to null, so each assignment fires at most once.
     */
    public static Runnable onConnectedCallback = null;
    public static boolean isConnected = false;
    /**
     * Previous playback state, shared by every instance because it is static; it starts at 0,
     * which is STATE_NONE.
     */
    private static int currentState = 0;

    public MediaBrowser(final Activity activity) {
        this.activity = activity;

        MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                Log.d(TAG, "ConnectionCallback.onConnected");
                MediaSessionCompat.Token token = browser.getSessionToken();
                // The browser field is already assigned here, because onConnected can only follow
                // the connect call at the end of the constructor.
                controller = new MediaControllerCompat(MediaBrowser.this.activity, token);
                MediaControllerCompat.setMediaController(MediaBrowser.this.activity, controller);
                controller.registerCallback(controllerCallback);

                // Needs MediaBrowserService.getInstance() to be non-null, which holds once the
                // service's onCreate has run.
                setPendingIntentActivity(MediaBrowser.this.activity);

                // The flag is set before the queued action runs, so that action already sees
                // isConnected as true.
                isConnected = true;

                if (onConnectedCallback != null) {
                    onConnectedCallback.run();
                }

                onConnectedCallback = null;
            }

            @Override
            public void onConnectionSuspended() {
                Log.d(TAG, "ConnectionCallback.onConnectionSuspended");
                // Only the flag is cleared; the controller and its registered callback are kept.
                isConnected = false;
            }

            @Override
            public void onConnectionFailed() {
                // A failed connection only logs, leaving isConnected and controller as they were.
                Log.e(TAG, "ConnectionCallback.onConnectionFailed");
            }
        };


        // Targets MediaBrowserService by class and passes no root hints.
        browser = new MediaBrowserCompat(
                this.activity,
                new ComponentName(this.activity, MediaBrowserService.class),
                connectionCallback,
                null
        );
        // Connecting is asynchronous; the outcome arrives later through connectionCallback.
        browser.connect();
    }

    public MediaControllerCompat getMediaController() {
        return controller;
    }

    /**
     * Field initializers run before the constructor body, so this callback already exists when
     * onConnected registers it.
     */
    private final MediaControllerCompat.Callback controllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    Log.d(TAG, "MediaControllerCompat.Callback.onMetadataChanged");
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    Log.d(TAG, "MediaControllerCompat.Callback.onPlaybackStateChanged");

                    // With no listener the method returns before currentState is updated, so the
                    // stored previous state stays unchanged.
                    UnityListener listener = UnityListener.getInstance();
                    if (listener == null) {
                        return;
                    }

                    int typedState = state.getState();

                    // Example: BUFFERING followed by PLAYING reports loading false first, then
                    // playing true.
                    if (typedState == PlaybackStateCompat.STATE_PLAYING) {
                        if (currentState == PlaybackStateCompat.STATE_BUFFERING) {
                            listener.setIsLoadingChanged(false);
                        }

                        listener.setIsPlayingChanged(true);
                    } else if (typedState == PlaybackStateCompat.STATE_PAUSED) {
                        listener.setIsPlayingChanged(false);
                    } else if (typedState == PlaybackStateCompat.STATE_STOPPED) {
                        listener.setIsPlayingChanged(false);
                    } else if (typedState == PlaybackStateCompat.STATE_BUFFERING) {
                        // Buffering only sets loading; the playing flag keeps its last reported
                        // value.
                        listener.setIsLoadingChanged(true);
                    } else if (typedState == PlaybackStateCompat.STATE_ERROR) {
                        try {
                            // A state without an error message is still reported, as "null".
                            listener.setError(String.valueOf(state.getErrorMessage()));
                        } catch (Exception e) {
                            Log.e(TAG, "Error setting error message: ", e);
                        }
                    } else if (typedState == PlaybackStateCompat.STATE_NONE) {
                        // Only the flag that matches the previous state is cleared: PLAYING
                        // followed by NONE reports playing false, and BUFFERING followed by NONE
                        // reports loading false.
                        if (currentState == PlaybackStateCompat.STATE_BUFFERING) {
                            listener.setIsLoadingChanged(false);
                        }

                        if (currentState == PlaybackStateCompat.STATE_PLAYING) {
                            listener.setIsPlayingChanged(false);
                        }
                    }

                    // States not matched above, such as connecting or skipping, send no signal but
                    // are still recorded here.
                    currentState = typedState;
                }
            };

    /**
     * Builds an intent for the activity's own class from the application context, so the session
     * can reopen that activity.
     */
    public void setPendingIntentActivity(Activity activity) {
        Context context = activity.getApplicationContext();
        Class<?> cls = activity.getClass();

        Intent intent = new Intent(context, cls);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // With a fixed request code and FLAG_UPDATE_CURRENT, repeated calls reuse and update the
        // same PendingIntent rather than adding new ones.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                99 /*request code*/,
                intent,
                flags
        );

        MediaBrowserService.getInstance().getMediaSession().setSessionActivity(pi);
    }
}
