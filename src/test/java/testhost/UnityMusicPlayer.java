package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import org.robolectric.Robolectric;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * A music player plug-in's Main as Unity sees it: Unity makes the object itself through JNI
 * (a private constructor does not stop it) and calls its methods by name, as this proxy does.
 */
public interface UnityMusicPlayer {
    void initialize();
    boolean isInitialized();
    void createPlayer();
    void addMediaItem(String uri, String title, String artist, String artwork, int index);
    void prepare();
    void play();
    void playAtIndex(int index);
    void pause();
    void stop();
    void seekTo(long position);
    void next();
    void previous();
    int getCurrentMediaItemIndex();
    boolean isPlaying();
    boolean isLoading();
    long getDuration();
    long getCurrentPosition();
    void setVolume(float volume);
    float getVolume();
    boolean getShuffleMode();
    void setShuffleMode(boolean enable);
    int getRepeatMode();
    void setRepeatMode(int repeatMode);
    void release();

    static UnityMusicPlayer create(Class<?> mainClass) throws ReflectiveOperationException {
        Constructor<?> constructor = mainClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object main = constructor.newInstance();
        return (UnityMusicPlayer) Proxy.newProxyInstance(UnityMusicPlayer.class.getClassLoader(),
                new Class<?>[] {UnityMusicPlayer.class}, (proxy, method, args) -> {
                    Method target = mainClass.getMethod(method.getName(), method.getParameterTypes());
                    try {
                        return target.invoke(main, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                });
    }

    /**
     * Robolectric records initialize's startService and goes no further: create the service as
     * Android would, and hand its binder to the session's controller when it binds.
     */
    static void startService(Class<? extends Service> serviceClass) {
        Service service = Robolectric.buildService(serviceClass).create().get();
        IBinder binder = service.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE));
        shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, serviceClass), binder);
        UnityHost.idle(100);
    }

    /** The player behind the running service's session, to read what Main does not return. */
    static Player sessionPlayer(Class<?> serviceClass) throws ReflectiveOperationException {
        Field session = serviceClass.getDeclaredField("mediaSession");
        session.setAccessible(true);
        return ((MediaSession) session.get(serviceInstance(serviceClass))).getPlayer();
    }

    /** The service's companion instance, null before onCreate and after release. */
    static Object serviceInstance(Class<?> serviceClass) throws ReflectiveOperationException {
        Field instance = serviceClass.getDeclaredField("instance");
        instance.setAccessible(true);
        return instance.get(null);
    }
}
