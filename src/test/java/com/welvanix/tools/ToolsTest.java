/*
 * Checks the small tool classes under Robolectric: PlayerPrefs storage, Converter helpers,
 * TimeFormatter output, logging to logcat and to Unity, and DoNotDisturb's use of the notification
 * manager. Each test starts from UnityHost.start, which sets a fresh activity and clears
 * PlayerPrefs' cached state, so stored values do not leak between tests.
 */
package com.welvanix.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.welvanix.tools.time.TimeFormatter;
import com.welvanix.tools.unity.Debug;
import com.welvanix.tools.unity.PlayerPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testhost.UnityHost;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = UnityHost.start();
    }

    @Test
    public void playerPrefsKeepValuesInTheAppsPreferences() {
        PlayerPrefs.SetInt(activity, "count", 7);
        PlayerPrefs.SetFloat(activity, "volume", 0.25f);
        // Strings are stored encoded and decoded on read, so "a%20b+c" comes back as "a b c".
        PlayerPrefs.SetString(activity, "name", "a%20b+c");
        // "%zz" is not a valid percent escape, so reading it returns the caller's default instead
        // of a value.
        PlayerPrefs.SetString(activity, "broken", "%zz");
        assertEquals(7, PlayerPrefs.GetInt(activity, "count", 0));
        assertEquals(0.25f, PlayerPrefs.GetFloat(activity, "volume", 1f), 0f);
        assertEquals("a b c", PlayerPrefs.GetString(activity, "name", ""));
        assertEquals("default", PlayerPrefs.GetString(activity, "broken", "default"));
        // Values live in the app's SharedPreferences file named after the package plus
        // ".v2.playerprefs".
        assertEquals(7, activity.getSharedPreferences(activity.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE)
                .getInt("count", 0));
        assertTrue(PlayerPrefs.HasKey(activity, "count"));
        PlayerPrefs.Remove(activity, "count");
        assertFalse(PlayerPrefs.HasKey(activity, "count"));
        // Once a key is removed, the read returns the default again (3 here).
        assertEquals(3, PlayerPrefs.GetInt(activity, "count", 3));
    }

    @Test
    public void converterDecodesAndBuildsIndexArrays() {
        // DecodeURL returns the fallback on null and turns '+' into a space.
        assertEquals("fallback", Converter.DecodeURL(null, "fallback"));
        assertEquals("a b", Converter.DecodeURL("a+b", "fallback"));
        assertArrayEquals(new int[] {0, 1, 2, 3}, Converter.GetIntegerArray(4));
        // Sorting the shuffled array proves it is a permutation of 0..19: no value is lost or
        // repeated.
        int[] shuffled = Converter.ShuffleIntegerArray(Converter.GetIntegerArray(20));
        Arrays.sort(shuffled);
        assertArrayEquals(Converter.GetIntegerArray(20), shuffled);
    }

    @Test
    public void timeFormatterFormatsClockTimesAndDurations() {
        // Clock times use a 12-hour form that drops the minutes when they are zero. For example,
        // 13:30 becomes "1:30 PM" and 0:00 becomes "12 AM".
        assertEquals("12 AM", TimeFormatter.toTimeString(0, 0));
        assertEquals("9:05 AM", TimeFormatter.toTimeString(9, 5));
        assertEquals("12 PM", TimeFormatter.toTimeString(12, 0));
        assertEquals("1:30 PM", TimeFormatter.toTimeString(13, 30));
        assertEquals("00:00", TimeFormatter.MsToHourMinSec(0));
        assertEquals("01:05", TimeFormatter.MsToHourMinSec(65000));
        // Durations below an hour read mm:ss. Longer ones add hours: 3725000 ms is 1 h 2 min 5 s,
        // giving "1:02:05".
        assertEquals("1:02:05", TimeFormatter.MsToHourMinSec(3725000));
        Calendar at = Calendar.getInstance();
        // getTimeInMillis gives today's date at the given hour and minute, with seconds set to
        // zero.
        at.setTimeInMillis(TimeFormatter.getTimeInMillis(7, 45));
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        assertEquals(0, at.get(Calendar.SECOND));
    }

    @Test
    public void logsReachLogcatInPiecesAndUnityThroughItsLogger() {
        // A 9000-character message is split into logcat entries of at most 4000 characters, giving
        // 4000, 4000 and 1000.
        LogLong.logLong("long", "x".repeat(9000));
        List<Integer> pieces = ShadowLog.getLogsForTag("long").stream().map(l -> l.msg.length()).collect(Collectors.toList());
        assertEquals(List.of(4000, 4000, 1000), pieces);
        Debug.Log("hello");
        Debug.LogError("broken");
        // Debug calls reach Unity as NativeLogger.Log and NativeLogger.LogError messages, in call
        // order.
        assertEquals(List.of("NativeLogger.Log: hello", "NativeLogger.LogError: broken"), UnityHost.received());
    }

    @Test
    public void doNotDisturbNeedsPolicyAccess() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without notification-policy access, the request leaves the filter at PRIORITY. Once
        // access is granted, true sets NONE and false sets ALL.
        manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        new DoNotDisturb().setDoNotDisturbMode(activity, true);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, manager.getCurrentInterruptionFilter());
        shadowOf(manager).setNotificationPolicyAccessGranted(true);
        new DoNotDisturb().setDoNotDisturbMode(activity, true);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, manager.getCurrentInterruptionFilter());
        new DoNotDisturb().setDoNotDisturbMode(activity, false);
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, manager.getCurrentInterruptionFilter());
    }
}
