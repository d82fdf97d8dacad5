/*
 * Promotes a service to the foreground, showing the given notification under the download
 * service's NOTIFICATION_ID and declaring the data-sync foreground type, which the service's
 * manifest entry must also list.
 */
package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.torvenor.app.kaze_ani.KazeDownloadForegroundService;

public final class ForegroundServiceApi {
    private ForegroundServiceApi() {}

    public static void startForeground(Service service, Notification notification) {
        service.startForeground(KazeDownloadForegroundService.NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
