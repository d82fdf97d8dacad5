/*
 * Asks the system to show a foreground service's notification at once instead of allowing its
 * usual deferral.
 */
package unnamed;

import android.app.Notification;

public final class NotificationBehaviorApi {
    private NotificationBehaviorApi() {}

    public static void setImmediate(Notification.Builder builder) {
        builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    }
}
