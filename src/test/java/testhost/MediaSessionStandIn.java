/*
 * Supplies a shadow for MediaSession that remembers, in one static field, the last session given a
 * non-null callback. It also supplies shadows for MediaController and its TransportControls that
 * turn each call into a reflective call of that session's matching private dispatch method. Calls
 * made before any session has a callback are dropped. The field is shared across tests, so
 * UnityHost.start resets it to null.
 */
package testhost;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager.RemoteUserInfo;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Method;

/**
 * Stands in for Android's media-session system service, which Robolectric leaves out: a
 * controller's transport calls and media-button events reach the session whose callback was set
 * last, through the session's own dispatch, which runs the callback on its handler.
 */
public final class MediaSessionStandIn {
    /**
     * The session that transport calls and media buttons reach: the one whose non-null callback
     * was set last.
     */
    static MediaSession session;

    /**
     * Looks up the named private MediaSession method that takes a RemoteUserInfo, plus one more
     * parameter when argType is given, and invokes it on the session. The caller is given as the
     * system UI package with this process's pid and uid. Reflection failures are rethrown as
     * IllegalStateException.
     */
    static void dispatch(String name, Class<?> argType, Object arg) {
        if (session == null) return;
        try {
            RemoteUserInfo caller = new RemoteUserInfo("com.android.systemui", Process.myPid(), Process.myUid());
            if (argType == null) {
                Method m = MediaSession.class.getDeclaredMethod(name, RemoteUserInfo.class);
                m.setAccessible(true);
                m.invoke(session, caller);
            } else {
                Method m = MediaSession.class.getDeclaredMethod(name, RemoteUserInfo.class, argType);
                m.setAccessible(true);
                m.invoke(session, caller, arg);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void setCallback(MediaSession.Callback callback, Handler handler);
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession real;

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            reflector(SessionReflector.class, real).setCallback(callback, handler);
            // Clearing a callback with null leaves the previously recorded session in place.
            if (callback != null) session = real;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @Implementation protected void play() { dispatch("dispatchPlay", null, null); }
        @Implementation protected void pause() { dispatch("dispatchPause", null, null); }
        @Implementation protected void stop() { dispatch("dispatchStop", null, null); }
        @Implementation protected void skipToNext() { dispatch("dispatchNext", null, null); }
        @Implementation protected void skipToPrevious() { dispatch("dispatchPrevious", null, null); }
        @Implementation protected void fastForward() { dispatch("dispatchFastForward", null, null); }
        @Implementation protected void rewind() { dispatch("dispatchRewind", null, null); }
        /**
         * The position is boxed to a Long, and the method is found by its primitive long
         * parameter.
         */
        @Implementation protected void seekTo(long pos) { dispatch("dispatchSeekTo", long.class, pos); }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            // The key event is wrapped in an ACTION_MEDIA_BUTTON intent, as the session's dispatch
            // expects. The call always reports the event as handled.
            dispatch("dispatchMediaButton", Intent.class,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent));
            return true;
        }
    }
}
