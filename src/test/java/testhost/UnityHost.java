package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.welvanix.media2.Media2;
import com.welvanix.media2.service.MediaBrowser;
import com.welvanix.media2.service.MediaBrowserService;
import com.welvanix.media2.unity.UnityListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Does for the plug-ins what Unity and Android would under Robolectric, and nothing more: sets
 * the game's activity, clears the plug-ins' singletons as a new app process would, hands the
 * service's binder to bindService and creates the service that Android would start, and tells
 * the MediaPlayer stand-in how long each data source plays.
 */
public final class UnityHost {
    public static final String LISTENER = "NativeMediaPlayer";

    private UnityHost() {}

    public static Activity start() {
        clear(Media2.class, "instance", null);
        Media2.isInit = false;
        clear(MediaBrowserService.class, "instance", null);
        clear(UnityListener.class, "instance", null);
        clear(com.welvanix.tools.unity.PlayerPrefs.class, "_playerPrefs", null);
        MediaBrowser.onConnectedCallback = null;
        MediaBrowser.isConnected = false;
        clear(MediaBrowser.class, "currentState", 0);
        clear(com.zennovel.musicplayer.ColyMediaSessionService.class, "instance", null);
        clear(com.fennelio.colyandroidmusic.ColyMediaSessionService.class, "instance", null);
        clear(androidx.media3.session.MediaSession.class, "SESSION_ID_TO_SESSION_MAP", null);
        MediaSessionStandIn.session = null;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getPackageManager()).setPackagesForUid(Process.myUid(), activity.getPackageName());
        mediaDuration(3000);
        return activity;
    }

    /** The device's stand-in: every data source the MediaPlayer is given plays for durationMs. */
    public static void mediaDuration(int durationMs) {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(durationMs, 100));
    }

    /**
     * Media2.create as Unity calls it, then, once create has asked to bind MediaBrowserService,
     * the bound service that Android would create before the client is connected.
     */
    public static Media2 createMedia2(boolean playWhenReady, int index, String playlist) {
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return MediaBrowserService.getInstance()
                        .onBind(new Intent(android.service.media.MediaBrowserService.SERVICE_INTERFACE))
                        .queryLocalInterface(descriptor);
            }
        };
        shadowOf(UnityPlayer.currentActivity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(UnityPlayer.currentActivity, MediaBrowserService.class), binder);
        Media2 media2 = Media2.getInstance();
        media2.create(LISTENER, playWhenReady, index, playlist);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowApplication application = shadowOf(UnityPlayer.currentActivity.getApplication());
        while (application.getBoundServiceConnections().isEmpty() && !looper.isIdle()) {
            looper.runOneTask();
        }
        if (!application.getBoundServiceConnections().isEmpty()) {
            Robolectric.buildService(MediaBrowserService.class).create();
        }
        idle(500);
        return media2;
    }

    /**
     * Robolectric records a service start and goes no further: hand the started intent to the
     * running MediaBrowserService, as Android would.
     */
    public static void deliverStartedService() {
        List<Intent> started = shadowOf(UnityPlayer.currentActivity.getApplication()).getAllStartedServices();
        MediaBrowserService.getInstance().onStartCommand(started.get(started.size() - 1), 0, 1);
        idle(100);
    }

    /** The device's external-storage folder for the app, which download mode names by path. */
    public static File externalFilesFolder() {
        File folder = new File("/storage/emulated/0/Android/data/" + UnityPlayer.currentActivity.getPackageName() + "/files");
        folder.mkdirs();
        return folder;
    }

    /** A playlist as Unity's C# side writes it; each track is a JSON object. */
    public static String playlist(int uriPathType, String... tracks) {
        StringBuilder json = new StringBuilder("{\"trackSize\":" + tracks.length + ",\"uriPathType\":" + uriPathType + ",\"mediaMetadataJson\":[");
        for (int i = 0; i < tracks.length; i++) {
            json.append(i == 0 ? "" : ",").append('"').append(tracks[i].replace("\"", "\\\"")).append('"');
        }
        return json.append("]}").toString();
    }

    public static String track(String title, String artist, String uri) {
        return "{\"title\":\"" + title + "\",\"artist\":\"" + artist + "\",\"uri\":\"" + uri + "\",\"metadataType\":1}";
    }

    /** What Unity received through UnitySendMessage, in order. */
    public static List<String> received() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    public static List<String> messages() {
        String prefix = LISTENER + ".UnityReceiveMessage: ";
        return received().stream().filter(m -> m.startsWith(prefix))
                .map(m -> m.substring(prefix.length())).collect(Collectors.toList());
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Idles the main looper in small steps while other threads (ExoPlayer's playback thread, a
     * download) run for real, until done holds or maxMs of real time have passed.
     */
    public static boolean idleUntil(BooleanSupplier done, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(10);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** A PCM WAV of the given length: 8 kHz, 16 bits, mono, silent. */
    public static byte[] wav(int seconds) {
        int size = seconds * 8000 * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        return wav.array();
    }

    private static void clear(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, value);
            }
        } catch (ReflectiveOperationException e) {
            Log.e("UnityHost", "cannot clear " + name, e);
            throw new IllegalStateException(e);
        }
    }
}
