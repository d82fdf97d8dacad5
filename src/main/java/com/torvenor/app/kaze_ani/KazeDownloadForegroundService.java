/*
 * A started, unbound Android service that keeps a download-progress notification in the foreground
 * and holds a partial wake lock while work runs. Each start intent whose action is not
 * ACTION_STOP, including a null intent, renews the wake lock and rebuilds the progress
 * notification from the extras. ACTION_STOP releases the lock, removes the foreground
 * notification, posts a separate completion notice if a title is given, and stops the service. The
 * notification channel is ensured in onCreate and on every start. onDestroy and onTimeout also
 * release the lock, which is the only mutable state.
 */
package com.torvenor.app.kaze_ani;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import unnamed.ForegroundServiceApi;
import unnamed.NotificationBehaviorApi;
import unnamed.NotificationBuilderApi;
import unnamed.NotificationChannelApi;

public final class KazeDownloadForegroundService
extends Service {
    public static final String ACTION_STOP = "com.torvenor.app.kaze_ani.action.DOWNLOAD_STOP";
    /**
     * onStartCommand compares actions only with ACTION_STOP, so this action, any other action, or
     * none is handled as a progress update.
     */
    public static final String ACTION_UPDATE = "com.torvenor.app.kaze_ani.action.DOWNLOAD_UPDATE";
    public static final String CHANNEL_ID = "kaze_downloads";
    /**
     * Differs from NOTIFICATION_ID, so the completion notice survives the removal of the
     * foreground notification. Each new completion replaces the previous one.
     */
    public static final int COMPLETED_NOTIFICATION_ID = 4202;
    public static final Companion Companion = new Companion(null);
    public static final String EXTRA_COMPLETED_TITLE = "completed_title";
    public static final String EXTRA_INDETERMINATE = "indeterminate";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_SUBTITLE = "subtitle";
    public static final String EXTRA_TITLE = "title";
    public static final int NOTIFICATION_ID = 4201;
    /**
     * One hour. Every update re-acquires with this timeout, so the lock lapses an hour after the
     * last update if no stop arrives.
     */
    private static final long WAKELOCK_TIMEOUT_MS = 3600000L;
    /**
     * Null until the first update. It is reset to null on release, so the next update creates a
     * fresh lock.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Does nothing if no PowerManager is available. Any failure is swallowed, so the notification
     * is still built.
     */
    private final void acquireOrRenewWakeLock() {
        try {
            Object object = this.getSystemService("power");
            PowerManager powerManager = object instanceof PowerManager ? (PowerManager)object : null;
            if (powerManager == null) {
                return;
            }
            PowerManager.WakeLock wakeLock = this.wakeLock;
            if (wakeLock == null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kaze_ani:offline_download");
                // Not reference counted, so repeated acquire calls do not stack. A single release
                // frees the lock, and each acquire restarts the timeout.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
                this.wakeLock = wakeLock;
                return;
            }
            wakeLock.acquire(WAKELOCK_TIMEOUT_MS);
        }
        catch (Exception exception) {
        }
    }

    /**
     * Both notifications use this intent with the same request code. FLAG_UPDATE_CURRENT makes
     * them share one PendingIntent. The flags bring an existing MainActivity to the front instead
     * of stacking a new one.
     */
    private final PendingIntent buildLaunchPendingIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, NOTIFICATION_ID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private final Notification buildProgressNotification(String title, String subtitle, int progress, boolean indeterminate) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationBuilderApi.prepare();
            builder = NotificationChannelApi.newBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        // Ongoing with only-alert-once, so frequent progress updates replace the notification
        // silently. The maximum of 100 matches the cap applied in onStartCommand.
        builder.setSmallIcon(R.drawable.ic_stat_kaze).setContentTitle(title).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(this.buildLaunchPendingIntent()).setProgress(100, progress, indeterminate);
        // A missing subtitle extra arrives as an empty string and leaves the content text unset.
        if (!StringsKt.isBlank(subtitle)) {
            builder.setContentText(subtitle);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            NotificationBehaviorApi.setImmediate(builder);
        }
        return builder.build();
    }

    /**
     * Returns early once the channel exists, which makes the call on every start cheap. The low
     * importance, no sound, no vibration and no badge are set only on first creation.
     */
    private final void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
        if (notificationManager == null) {
            return;
        }
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannelApi.prepareChannel();
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "Unduhan Offline", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("Progres unduhan film & episode offline KAZE");
        notificationChannel.setShowBadge(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Errors are swallowed, because a failed notice must not block stopping the service.
     */
    private final void postCompletionNotification(String completedTitle) {
        try {
            NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
            if (notificationManager == null) {
                return;
            }
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationBuilderApi.prepare();
                builder = NotificationChannelApi.newBuilder(this);
            } else {
                builder = new Notification.Builder(this);
            }
            Notification notification = builder.setSmallIcon(R.drawable.ic_stat_kaze).setContentTitle("Unduhan selesai").setContentText(completedTitle).setAutoCancel(true).setContentIntent(this.buildLaunchPendingIntent()).build();
            notificationManager.notify(COMPLETED_NOTIFICATION_ID, notification);
        }
        catch (Exception exception) {
        }
    }

    private final void releaseWakeLock() {
        try {
            PowerManager.WakeLock wakeLock = this.wakeLock;
            // The field is cleared before releasing, so it is null even if release throws.
            this.wakeLock = null;
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        catch (Exception exception) {
        }
    }

    private final void stopForegroundCompat() {
        try {
            this.stopForeground(STOP_FOREGROUND_REMOVE);
        }
        catch (Exception exception) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind. The service is controlled only through start
        // intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.ensureChannel();
    }

    @Override
    public void onDestroy() {
        this.releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.ensureChannel();
        boolean isStop = Intrinsics.areEqual(intent != null ? intent.getAction() : null, ACTION_STOP);
        if (isStop) {
            String trimmedTitle = null;
            String completedTitle = intent != null ? intent.getStringExtra(EXTRA_COMPLETED_TITLE) : null;
            if (completedTitle != null) {
                // Trim characters that are whitespace or space separators from both ends
                int start = 0;
                int end = completedTitle.length() - 1;
                while (start <= end && (Character.isWhitespace(completedTitle.charAt(start)) || Character.isSpaceChar(completedTitle.charAt(start)))) {
                    start++;
                }
                while (end >= start && (Character.isWhitespace(completedTitle.charAt(end)) || Character.isSpaceChar(completedTitle.charAt(end)))) {
                    end--;
                }
                // Example: "  Ep 5 " becomes "Ep 5". For "   ", start reaches 3 and end stays at
                // 2, so substring(3, 3) is empty and no completion notice is posted.
                trimmedTitle = completedTitle.substring(start, end + 1);
            }
            String text = trimmedTitle == null ? "" : trimmedTitle;
            // The lock is released and the foreground notification removed before the completion
            // notice is posted. After that the service stops itself.
            this.releaseWakeLock();
            this.stopForegroundCompat();
            if (text.length() > 0) {
                this.postCompletionNotification(text);
            }
            this.stopSelf();
            return START_NOT_STICKY;
        }
        String requestedTitle = intent != null ? intent.getStringExtra(EXTRA_TITLE) : null;
        // A blank title counts as missing and falls back to the default text.
        requestedTitle = requestedTitle != null ? (StringsKt.isBlank(requestedTitle) ? null : requestedTitle) : null;
        String title = requestedTitle == null ? "Mengunduh video..." : requestedTitle;
        String subtitle = intent != null ? intent.getStringExtra(EXTRA_SUBTITLE) : null;
        if (subtitle == null) {
            subtitle = "";
        }
        // Only the upper bound is applied: 150 becomes 100, while a negative value is passed
        // through unchanged.
        int progress = RangesKt.coerceAtMost(intent != null ? intent.getIntExtra(EXTRA_PROGRESS, 0) : 0, 100);
        boolean indeterminate = intent != null && intent.getBooleanExtra(EXTRA_INDETERMINATE, false);
        // The lock is renewed before entering the foreground, so the renewal happens even if
        // startForeground fails.
        this.acquireOrRenewWakeLock();
        Notification notification = this.buildProgressNotification(title, subtitle, progress, indeterminate);
        // From Android Q the helper API is used. Older versions call startForeground directly. A
        // failure is swallowed, and every path returns START_NOT_STICKY, so the system does not
        // recreate the service after killing it.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ForegroundServiceApi.startForeground(this, notification);
                return START_NOT_STICKY;
            }
            this.startForeground(NOTIFICATION_ID, notification);
            return START_NOT_STICKY;
        }
        catch (Exception exception) {
            return START_NOT_STICKY;
        }
    }

    @Override
    public void onTimeout(int startId, int foregroundServiceType) {
        this.releaseWakeLock();
        this.stopForegroundCompat();
        this.stopSelf();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker parameter is ignored. This constructor only delegates to the private one, and
         * the Companion has no other members.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
