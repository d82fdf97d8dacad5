/*
 * Creates notification builders tied to the download service's CHANNEL_ID; that channel must exist
 * before a notification from such a builder is posted.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;

import com.torvenor.app.kaze_ani.KazeDownloadForegroundService;

public final class NotificationChannelApi {
    private NotificationChannelApi() {}

    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, KazeDownloadForegroundService.CHANNEL_ID);
    }

    public static void prepareChannel() {}
}
