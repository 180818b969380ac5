/*
 * Checks the media notification that MediaBrowserService posts as Media2 plays. It covers the
 * foreground start on first play, and action buttons that follow play state, track position and
 * PlayerPrefs switches. It also covers the background controls toggle, a tap on a button and the
 * dismissal. Notifications are looked up by id 834 on the shadow NotificationManager, and buttons
 * are compared by their titles.
 */
package com.welvanix.media2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.UnityHost.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.welvanix.media2.service.MediaBrowserService;
import com.welvanix.tools.unity.PlayerPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** LocalPlayer's media notification, its buttons and its dismissal. */
@RunWith(RobolectricTestRunner.class)
public class Media2NotificationTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    /**
     * Returns the button titles in notification order, so a list compare checks both which actions
     * appear and where.
     */
    private static List<String> actions(Notification notification) {
        return Arrays.stream(notification.actions).map(a -> a.title.toString()).collect(Collectors.toList());
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives the notification currently posted under id 834, or null when none is.
        return shadowOf(manager).getNotification(834);
    }

    @Test
    public void firstPlayMakesTheServiceForegroundWithTheTrackAndActions() {
        createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        ShadowService service = shadowOf(MediaBrowserService.getInstance());
        Notification notification = service.getLastForegroundNotification();
        assertEquals(834, service.getLastForegroundNotificationId());
        assertEquals("One", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.small_icon, notification.getSmallIcon().getResId());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.ChannelName),
                manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        // At the first of two tracks with default settings there is a skip forward button but no
        // skip backward one, and the play-state button sits second.
        assertEquals(List.of("Seek Backward", "Pause", "Seek Forward", "Skip Forward", "Stop"), actions(notification));
        assertEquals(R.drawable.ic_pause_black_36dp, notification.actions[1].getIcon().getResId());
    }

    @Test
    public void notificationFollowsPauseAndSkipsAndTheSettings() {
        // Setting these three switches to 0 removes the rewind, fast-forward and stop buttons,
        // leaving only play state and skips.
        PlayerPrefs.SetInt(activity, "ANDROID_MEDIA_ACTION_REWIND", 0);
        PlayerPrefs.SetInt(activity, "ANDROID_MEDIA_ACTION_FASTFORWARD", 0);
        PlayerPrefs.SetInt(activity, "ANDROID_MEDIA_ACTION_STOP", 0);
        Media2 media2 = createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        media2.pause();
        idle(100);
        assertEquals(List.of("Play", "Skip Forward"), actions(posted()));
        media2.playWithIndex(1);
        idle(500);
        // At the last track with repeat off, next keeps the index, so the buttons now offer skip
        // backward but not skip forward.
        media2.next();
        idle(100);
        assertEquals(List.of("Skip Backward", "Pause"), actions(posted()));
        assertEquals("Two", posted().extras.getString(Notification.EXTRA_TITLE));
        ShadowService service = shadowOf(MediaBrowserService.getInstance());
        assertFalse("a track change keeps the service in the foreground", service.isForegroundStopped());
        assertFalse(service.isStoppedBySelf());
    }

    @Test
    public void withoutRemoteCommandsNoNotificationIsPosted() {
        PlayerPrefs.SetInt(activity, "USE_REMOTE_COMMANDS", 0);
        Media2 media2 = createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        media2.pause();
        idle(100);
        // A position past zero shows playback did run, so the missing notification comes from the
        // setting alone.
        assertTrue(media2.getCurrentPosition() > 0);
        assertNull(shadowOf(MediaBrowserService.getInstance()).getLastForegroundNotification());
        assertNull(posted());
    }

    @Test
    public void backgroundControlsLeaveAndReenterTheForeground() {
        Media2 media2 = createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        ShadowService service = shadowOf(MediaBrowserService.getInstance());
        // Turning background controls off takes the service out of the foreground. Turning them on
        // again brings it back with the same notification id.
        media2.setBackgroundControlsEnabled(false);
        assertTrue(service.isForegroundStopped());
        media2.setBackgroundControlsEnabled(true);
        assertFalse(service.isForegroundStopped());
        assertEquals(834, service.getLastForegroundNotificationId());
    }

    @Test
    public void theNotificationsPauseButtonPausesThePlayer() throws Exception {
        Media2 media2 = createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        Notification notification = shadowOf(MediaBrowserService.getInstance()).getLastForegroundNotification();
        // Fires the pending intent of the button titled Pause, looked up by title so the test does
        // not depend on its position.
        notification.actions[actions(notification).indexOf("Pause")].actionIntent.send();
        idle(100);
        // The pause is asserted only after the sent intent has idled and deliverStartedService has
        // run.
        deliverStartedService();
        assertFalse(media2.isPlaying());
        assertEquals("Play", actions(posted()).get(1));
    }

    @Test
    public void dismissingTheNotificationFinishesTheActivity() throws Exception {
        PlayerPrefs.SetInt(activity, "ANDROID_TERMINATE_APP_ON_NOTIFICATION_DISMISSED", 1);
        createMedia2(true, 0, Media2PlaybackTest.TWO_TRACKS);
        Notification notification = shadowOf(MediaBrowserService.getInstance()).getLastForegroundNotification();
        // Fires the notification's delete intent as a swipe-away would. With the stored switch at
        // 1, the activity is expected to finish.
        notification.deleteIntent.send();
        idle(100);
        assertTrue(activity.isFinishing());
    }
}
