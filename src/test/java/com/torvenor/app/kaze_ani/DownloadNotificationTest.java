/*
 * Tests the download notification flow through AppHost: updateDownloadNotification starts
 * KazeDownloadForegroundService, which keeps notification 4201 current, and
 * stopDownloadNotification ends it, optionally posting a completion notice as 4202. Each step
 * checks the notification contents, the foreground start, the wake lock and the notification
 * permission request.
 */
package com.torvenor.app.kaze_ani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PipParams.class, AppHost.ForegroundStarts.class})
public class DownloadNotificationTest {
    private AppHost host;
    private NotificationManager notifications;

    @Before
    public void launch() {
        host = new AppHost();
        notifications = host.app.getSystemService(NotificationManager.class);
    }

    private Notification shown(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    private static String text(Notification notification, String key) {
        CharSequence value = notification.extras.getCharSequence(key);
        return value == null ? null : value.toString();
    }

    @Test
    public void updateRunsTheServiceInTheForeground() {
        // The first update must both start the service through startForegroundService and have it
        // call startForeground with id 4201 and the data-sync type, as Android requires after such
        // a start.
        host.call("updateDownloadNotification", "title", "Episode 3", "subtitle", "12 MB / 40 MB", "progress", 30);
        assertEquals(1, host.foregroundStarts().size());
        ShadowService service = shadowOf(host.service.get());
        assertEquals(4201, service.getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, host.service.get().getForegroundServiceType());
        Notification notification = shown(4201);
        assertEquals("kaze_downloads", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel("kaze_downloads"));
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Episode 3", text(notification, Notification.EXTRA_TITLE));
        assertEquals("12 MB / 40 MB", text(notification, Notification.EXTRA_TEXT));
        assertEquals(30, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // The service holds a wake lock while the download notification is up; the stop and
        // timeout tests later check that it is released.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Posting notifications needs POST_NOTIFICATIONS, so the first update also asks the
        // activity for it.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void progressIsCappedAndABlankTitleGetsTheDefault() {
        // A non-breaking space alone counts as blank, so the default title is used, and progress
        // 150 is held to 100.
        host.call("updateDownloadNotification", "title", "\u00a0", "progress", 150);
        assertEquals("Mengunduh video...", text(shown(4201), Notification.EXTRA_TITLE));
        assertEquals(100, shown(4201).extras.getInt(Notification.EXTRA_PROGRESS));
        // Leaving out the title again still gives the default title, and a missing subtitle leaves
        // EXTRA_TEXT absent.
        host.call("updateDownloadNotification", "progress", 20);
        assertEquals("Mengunduh video...", text(shown(4201), Notification.EXTRA_TITLE));
        assertNull(text(shown(4201), Notification.EXTRA_TEXT));
    }

    @Test
    public void laterUpdatesArePlainStartsAndPermissionIsAskedOnce() {
        host.call("updateDownloadNotification", "progress", 10);
        // Kept so identity can show that the second update makes no new permission request.
        ShadowActivity.PermissionsRequest asked = shadowOf(host.activity).getLastRequestedPermission();
        host.call("updateDownloadNotification", "progress", 20);
        // While the service runs, a second update is a plain start, so the foreground count stays
        // at 1 while progress still moves to 20.
        assertEquals(1, host.foregroundStarts().size());
        assertEquals(20, shown(4201).extras.getInt(Notification.EXTRA_PROGRESS));
        assertSame(asked, shadowOf(host.activity).getLastRequestedPermission());
        host.call("stopDownloadNotification");
        // Stop destroyed the service, so this update starts it in the foreground again, giving a
        // count of 2.
        host.call("updateDownloadNotification", "progress", 5);
        assertEquals(2, host.foregroundStarts().size());
    }

    @Test
    public void stopPostsCompletionAndStopsTheService() {
        host.call("updateDownloadNotification", "title", "Episode 3", "progress", 100);
        KazeDownloadForegroundService service = host.service.get();
        host.call("stopDownloadNotification", "completedTitle", "Episode 3");
        // Stopping releases the wake lock, removes 4201 along with the foreground state and stops
        // the service, then posts 4202 with the completion title and the completed title as its
        // text.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shown(4201));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("Unduhan selesai", text(shown(4202), Notification.EXTRA_TITLE));
        assertEquals("Episode 3", text(shown(4202), Notification.EXTRA_TEXT));
    }

    @Test
    public void secondStopSendsNothing() {
        host.call("updateDownloadNotification", "progress", 100);
        host.call("stopDownloadNotification", "completedTitle", "Episode 3");
        // The second stop leaves 4202 as the first stop posted it, still reading Episode 3.
        host.call("stopDownloadNotification", "completedTitle", "Episode 4");
        assertEquals("Episode 3", text(shown(4202), Notification.EXTRA_TEXT));
    }

    @Test
    public void completedTitleIsTrimmedAndABlankOneIsNotPosted() {
        host.call("updateDownloadNotification", "progress", 100);
        // The leading non-breaking space and the trailing space and tab are all trimmed from the
        // completed title.
        host.call("stopDownloadNotification", "completedTitle", "\u00a0 Episode 3 \t");
        assertEquals("Episode 3", text(shown(4202), Notification.EXTRA_TEXT));
        // Clears 4202 so the null check below can only pass if the blank title posted nothing.
        notifications.cancelAll();
        host.call("updateDownloadNotification", "progress", 100);
        host.call("stopDownloadNotification", "completedTitle", "\u00a0");
        assertNull(shown(4202));
    }

    @Test
    public void timeoutStopsWithoutCompletion() {
        host.call("updateDownloadNotification", "progress", 50);
        KazeDownloadForegroundService service = host.service.get();
        // Calls the timeout callback directly; the service must stop fully and leave neither
        // notification behind.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shown(4201));
        assertNull(shown(4202));
    }
}
