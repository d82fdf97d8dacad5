/*
 * Wraps two Context calls: registering a receiver with RECEIVER_EXPORTED, so broadcasts from other
 * apps can reach it, and starting a service that must then promote itself with startForeground.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class Compat {
    private Compat() {}

    public static void registerReceiverExported(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void initNotificationChannelApi() {}

    public static void initRemoteActionApi() {}
}
