/*
 * Bridges a Flutter UI to Android platform features over one method channel: handleMethodCall
 * dispatches each named call from Dart and replies through its Result, while onPipAction and
 * onPipModeChanged travel the other way. Picture-in-picture state (enabled, playing, aspect ratio)
 * is stored in fields by setPipConfig and enterPip and read later by buildPipParams and
 * onUserLeaveHint, so Dart has to push that state before the system can enter PiP on its own. The
 * PiP overlay buttons send broadcasts that pipReceiver, registered in onCreate and unregistered in
 * onDestroy, turns into Dart calls. Other calls cover brightness, volume, keeping the screen on,
 * URL and share intents, the app version, a downloads folder and a download foreground service
 * whose started state is tracked in downloadServiceRunning.
 */
package com.torvenor.app.kaze_ani;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Rational;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import unnamed.Compat;
import unnamed.Errors;
import unnamed.PackageFlags;
import unnamed.PipApi;
import unnamed.WindowApi;

public final class MainActivity extends FlutterActivity {
    /**
     * Calls in both directions share this name, so the Dart side must open a channel with exactly
     * the same string.
     */
    private static final String CHANNEL = "com.torvenor.app.kaze_ani/native";
    /**
     * Used by the button PendingIntents, by the receiver's IntentFilter and by its equality check,
     * so all three stay in step only while this one constant is used.
     */
    private static final String ACTION_PIP_CONTROL = "com.torvenor.app.kaze_ani.PIP_CONTROL";
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    /**
     * Each code is both the extra value and the PendingIntent request code, so the codes must stay
     * distinct: intents with the same action and request code resolve to one PendingIntent, and
     * FLAG_UPDATE_CURRENT would overwrite one button's extra with another's.
     */
    private static final int CONTROL_REWIND = 1;
    private static final int CONTROL_PLAY_PAUSE = 2;
    private static final int CONTROL_FORWARD = 3;
    private static final int REQ_POST_NOTIFICATIONS = 4209;

    /**
     * Assigned in configureFlutterEngine and null before then, which is why every outgoing
     * invokeMethod checks it first.
     */
    private MethodChannel methodChannel;
    private AudioManager audioManager;
    /**
     * Written by setPipConfig and enterPip and read when params are built and in onUserLeaveHint;
     * both must be true for auto-enter or the manual entry on older versions.
     */
    private boolean pipEnabled;
    private boolean pipIsPlaying;
    /**
     * Stored exactly as Dart sent them; clamping happens only when params are built.
     */
    private int pipAspectWidth = 16;
    private int pipAspectHeight = 9;
    /**
     * Set once an update intent reaches the service without throwing; it picks
     * startForegroundService for the first update and startService after, and
     * stopDownloadNotification does nothing while it is false.
     */
    private boolean downloadServiceRunning;
    /**
     * Keeps the notification prompt to one request per activity instance, even when the user
     * denies it.
     */
    private boolean notifPermissionRequested;

    private final BroadcastReceiver pipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent yields a null action, so it fails the equals check and is dropped like
            // any other action.
            if (!ACTION_PIP_CONTROL.equals(intent != null ? intent.getAction() : null)) {
                return;
            }
            // A missing extra reads as 0, reaches the default branch and is ignored; for example
            // type 2 sends "togglePlayPause" to Dart.
            int type = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
            String action = null;
            switch (type) {
                case CONTROL_REWIND:
                    action = "rewind10";
                    break;
                case CONTROL_PLAY_PAUSE:
                    action = "togglePlayPause";
                    break;
                case CONTROL_FORWARD:
                    action = "forward10";
                    break;
                default:
                    return;
            }
            // Without a channel the tap is dropped; no result callback is passed because nothing
            // waits on the reply.
            if (methodChannel != null) {
                methodChannel.invokeMethod("onPipAction", action, null);
            }
        }
    };

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Built on the engine's binary messenger; the method reference routes every incoming Dart
        // call into handleMethodCall.
        methodChannel = new MethodChannel(
            flutterEngine.getDartExecutor().getBinaryMessenger(),
            CHANNEL
        );
        methodChannel.setMethodCallHandler(this::handleMethodCall);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android 9+: apply the display cutout mode to the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Window attribute changes take effect only after setAttributes, so the attributes are
            // read, changed by WindowApi and written back.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            WindowApi.applyCutoutMode(lp);
            getWindow().setAttributes(lp);
        }
        Object audioServiceObj = getSystemService(Context.AUDIO_SERVICE);
        // The instanceof check leaves audioManager null when the service is missing, and getVolume
        // and setVolume then fall back.
        audioManager = (audioServiceObj instanceof AudioManager) ? (AudioManager) audioServiceObj : null;
        createNotificationChannel();
        // The receiver stays registered for the activity's lifetime and onDestroy undoes it.
        IntentFilter filter = new IntentFilter(ACTION_PIP_CONTROL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Compat.registerReceiverExported(this, pipReceiver, filter);
        } else {
            registerReceiver(pipReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, for example if onCreate
        // failed earlier; the exception is swallowed so super.onDestroy still runs.
        try {
            unregisterReceiver(pipReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * Exits early below Android 8, without a NotificationManager, or when "kaze_updates" already
     * exists, so repeated onCreate calls do not create the channel again.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        if (nm.getNotificationChannel("kaze_updates") != null) {
            return;
        }
        Compat.initNotificationChannelApi();
        NotificationChannel channel = new NotificationChannel(
            "kaze_updates",
            "Episode & bab baru",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Episode baru, bab baru, dan pengumuman KAZE");
        nm.createNotificationChannel(channel);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        // Dart receives true on entering PiP and false on leaving it.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (methodChannel != null) {
            methodChannel.invokeMethod("onPipModeChanged", isInPictureInPictureMode, null);
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Android 12+ automatically uses the prepared PiP params via auto-enter.
        // On Android 8–11 we must explicitly request PiP while a video is playing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            && pipEnabled
            && pipIsPlaying
            && !isInPictureInPictureMode()) {
            enterPipInternal();
        }
    }

    /**
     * Returns the system's answer, or false when PiP is unsupported or the call throws; enterPip
     * passes this value back to Dart.
     */
    private boolean enterPipInternal() {
        if (!isPipSupportedInternal()) return false;
        try {
            return enterPictureInPictureMode(buildPipParams());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Guards every PiP API call: it needs Android 8 or later and the device feature.
     */
    private boolean isPipSupportedInternal() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Pushes current params so later auto-entry and the overlay buttons reflect the latest state;
     * failures are swallowed and setPipConfig still reports success.
     */
    private void updatePipParamsIfSupported() {
        if (!isPipSupportedInternal()) return;
        try {
            setPictureInPictureParams(buildPipParams());
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds three actions in fixed order: rewind, play/pause, forward. The middle icon and labels
     * are chosen from pipIsPlaying at build time, and only setPipConfig and enterPip change that
     * field, so the button shows whatever state Dart last sent.
     */
    private PictureInPictureParams buildPipParams() {
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
            .setAspectRatio(clampPipAspectRatio(pipAspectWidth, pipAspectHeight));
        ArrayList<RemoteAction> actions = new ArrayList<>(3);
        Compat.initRemoteActionApi();
        actions.add(new RemoteAction(
            Icon.createWithResource(this, android.R.drawable.ic_media_rew),
            "Rewind 10s",
            "Rewind 10 seconds",
            buildPipPendingIntent(CONTROL_REWIND, CONTROL_REWIND)
        ));
        Compat.initRemoteActionApi();
        actions.add(new RemoteAction(
            Icon.createWithResource(
                this,
                pipIsPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play
            ),
            pipIsPlaying ? "Pause" : "Play",
            pipIsPlaying ? "Pause playback" : "Resume playback",
            buildPipPendingIntent(CONTROL_PLAY_PAUSE, CONTROL_PLAY_PAUSE)
        ));
        Compat.initRemoteActionApi();
        actions.add(new RemoteAction(
            Icon.createWithResource(this, android.R.drawable.ic_media_ff),
            "Forward 10s",
            "Forward 10 seconds",
            buildPipPendingIntent(CONTROL_FORWARD, CONTROL_FORWARD)
        ));
        builder.setActions(actions);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, auto-enter is turned on only while both pipEnabled and
            // pipIsPlaying are true, so sending isPlaying false through setPipConfig switches it
            // off.
            PipApi.setAutoEnterEnabled(builder, pipEnabled && pipIsPlaying);
            PipApi.setSeamlessResizeEnabled(builder);
        }
        return builder.build();
    }

    /**
     * The platform rejects PiP ratios outside roughly 1:2.39 to 2.39:1, so requests are held to
     * 0.45..2.35. Examples: 1:3 = 0.333 gives 45/100; 21:9 = 2.333 passes unchanged; 32:9 = 3.56
     * gives 235/100; a zero or negative side gives 16:9.
     */
    private Rational clampPipAspectRatio(int requestedWidth, int requestedHeight) {
        if (requestedWidth <= 0 || requestedHeight <= 0) {
            return new Rational(16, 9);
        }
        double ratio = requestedWidth / (double) requestedHeight;
        if (ratio < 0.45) {
            return new Rational(45, 100);
        }
        if (ratio > 2.35) {
            return new Rational(235, 100);
        }
        // In-range values pass unreduced, so 1920:1080 is handed over as is.
        return new Rational(requestedWidth, requestedHeight);
    }

    private PendingIntent buildPipPendingIntent(int requestCode, int controlType) {
        // setPackage limits delivery to this app; FLAG_IMMUTABLE is required for PendingIntents on
        // Android 12 and later, and FLAG_UPDATE_CURRENT refreshes the extra when the PendingIntent
        // already exists.
        Intent intent = new Intent(ACTION_PIP_CONTROL);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CONTROL_TYPE, controlType);
        return PendingIntent.getBroadcast(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * FLAG_KEEP_SCREEN_ON holds only while this window is visible; callers reach it through
     * runOnUiThread because window flags are changed on the UI thread.
     */
    private void setScreenAwake(boolean enabled) {
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Asks only on Android 13 and later, only when the permission is not yet granted, and only
     * once; the answer is never waited for.
     */
    private void maybeRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || notifPermissionRequested) return;
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notifPermissionRequested = true;
        requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
    }

    /**
     * Dispatches on the method name; unknown names get notImplemented. setPipConfig, setWakelock
     * and setBrightness reply before their UI-thread work runs, while enterPip replies only after
     * its attempt.
     */
    private void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "isPipSupported":
                result.success(isPipSupportedInternal());
                return;
            case "setPipConfig": {
                // Missing arguments reset to false, false, 16 and 9, so each setPipConfig call
                // replaces the whole PiP state.
                Boolean enabled = call.argument("enabled");
                pipEnabled = enabled != null ? enabled : false;
                Boolean isPlaying = call.argument("isPlaying");
                pipIsPlaying = isPlaying != null ? isPlaying : false;
                Integer aw = call.argument("aspectWidth");
                pipAspectWidth = aw != null ? aw : 16;
                Integer ah = call.argument("aspectHeight");
                pipAspectHeight = ah != null ? ah : 9;
                runOnUiThread(this::updatePipParamsIfSupported);
                result.success(null);
                return;
            }
            case "enterPip": {
                // Unlike setPipConfig, missing arguments keep their earlier values and PiP is
                // forced on; for example, a call with only isPlaying true keeps an earlier 4:3
                // ratio.
                pipEnabled = true;
                Boolean isPlaying = call.argument("isPlaying");
                pipIsPlaying = isPlaying != null ? isPlaying : pipIsPlaying;
                Integer aw = call.argument("aspectWidth");
                pipAspectWidth = aw != null ? aw : pipAspectWidth;
                Integer ah = call.argument("aspectHeight");
                pipAspectHeight = ah != null ? ah : pipAspectHeight;
                // The reply is sent from the UI thread after the attempt, so Dart gets the real
                // success flag.
                runOnUiThread(() -> result.success(enterPipInternal()));
                return;
            }
            case "setWakelock": {
                Boolean enabled = call.argument("enabled");
                boolean on = enabled != null ? enabled : false;
                runOnUiThread(() -> setScreenAwake(on));
                result.success(null);
                return;
            }
            case "getBrightness": {
                float w = getWindow().getAttributes().screenBrightness;
                double value;
                // A negative window value means no override is set, so the system setting is read
                // instead; for example a system value of 128 gives 128/255 = 0.502, and a failed
                // read keeps 0.5.
                if (w >= 0) {
                    value = w;
                } else {
                    value = 0.5;
                    try {
                        int sys = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
                        value = RangesKt.coerceIn(sys / 255.0, 0.0, 1.0);
                    } catch (Exception ignored) {
                    }
                }
                result.success(value);
                return;
            }
            case "setBrightness": {
                Double value = call.argument("value");
                // A missing value becomes -1, which removes the override and returns to system
                // brightness. Values in 0..0.01 are raised to 0.01 and values above 1 are cut to
                // 1, so 1.7 becomes 1.0.
                final double brightness = value != null ? value : -1.0;
                runOnUiThread(() -> {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    float next;
                    if (brightness < 0) {
                        next = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    } else {
                        next = (float) brightness;
                        if (next < 0.01f) {
                            next = 0.01f;
                        } else if (next > 1f) {
                            next = 1f;
                        }
                    }
                    attrs.screenBrightness = next;
                    getWindow().setAttributes(attrs);
                });
                result.success(null);
                return;
            }
            case "getVolume": {
                if (audioManager == null) {
                    result.success(0.5);
                    return;
                }
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                // max is forced to at least 1 so the division cannot divide by zero; for example 7
                // of 15 gives 0.467.
                if (max < 1) max = 1;
                int cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                result.success(RangesKt.coerceIn(cur / (double) max, 0.0, 1.0));
                return;
            }
            case "setVolume": {
                Double value = call.argument("value");
                // A missing value becomes 0.5. coerceIn passes NaN through unchanged, so the NaN
                // check below is still reachable. The fraction is scaled to stream steps and
                // rounded, so 0.5 of 15 is 7.5, which becomes 8; flag 0 sets the volume with no UI
                // and no sound.
                double clamped = RangesKt.coerceIn(value != null ? value : 0.5, 0.0, 1.0);
                if (audioManager != null) {
                    int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (max < 1) max = 1;
                    double scaled = clamped * max;
                    if (Double.isNaN(scaled)) {
                        Errors.fail("Cannot round NaN value.");
                        return;
                    }
                    // Round with saturation to the int range.
                    int rounded = scaled > Integer.MAX_VALUE ? Integer.MAX_VALUE
                        : scaled < Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) Math.round(scaled);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, RangesKt.coerceIn(rounded, 0, max), 0);
                }
                result.success(null);
                return;
            }
            case "getDownloadsDirectory": {
                try {
                    // The folder sits in app-internal storage. The mkdirs result is ignored, so
                    // the path is returned even if creation fails, and null is sent only when an
                    // exception is thrown.
                    File dir = new File(getFilesDir(), "kaze_downloads");
                    if (!dir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        dir.mkdirs();
                    }
                    result.success(dir.getAbsolutePath());
                } catch (Exception e) {
                    result.success(null);
                }
                return;
            }
            case "getAppVersion": {
                try {
                    // Android 13 and later use the overload that takes flags from PackageFlags. A
                    // null versionName or a failed lookup both reply with an empty string.
                    PackageInfo info = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        ? getPackageManager().getPackageInfo(getPackageName(), PackageFlags.defaultFlags())
                        : getPackageManager().getPackageInfo(getPackageName(), 0);
                    String name = info.versionName;
                    result.success(name != null ? name : "");
                } catch (Exception e) {
                    result.success("");
                }
                return;
            }
            case "openUrl": {
                String url = call.argument("url");
                if (url == null) url = "";
                // A null or whitespace-only URL replies false without starting anything. True
                // means only that an activity was started, and any failure such as no app handling
                // the URI replies false.
                if (StringsKt.isBlank(url)) {
                    result.success(false);
                    return;
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    result.success(true);
                } catch (Exception e) {
                    result.success(false);
                }
                return;
            }
            case "shareText": {
                String text = call.argument("text");
                if (text == null) text = "";
                String subject = call.argument("subject");
                // Blank text replies false. The subject extra is added only when non-blank, while
                // the chooser title falls back to "Share" only when the subject is null.
                if (StringsKt.isBlank(text)) {
                    result.success(false);
                    return;
                }
                try {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, text);
                    if (subject != null && !StringsKt.isBlank(subject)) {
                        send.putExtra(Intent.EXTRA_SUBJECT, subject);
                    }
                    Intent chooser = Intent.createChooser(send, subject == null ? "Share" : subject);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);
                    result.success(true);
                } catch (Exception e) {
                    result.success(false);
                }
                return;
            }
            case "updateDownloadNotification": {
                String title = call.argument("title");
                if (title == null) title = "Mengunduh video...";
                String subtitle = call.argument("subtitle");
                if (subtitle == null) subtitle = "";
                Integer progress = call.argument("progress");
                // Progress defaults to 0 and is kept within 0..100. The reply is
                // always null, even when starting the service throws.
                int clampedProgress = RangesKt.coerceIn(progress != null ? progress : 0, 0, 100);
                Boolean indeterminate = call.argument("indeterminate");
                boolean ind = indeterminate != null ? indeterminate : false;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // The permission prompt is not awaited, so the service intent is sent even
                        // when notifications are not allowed.
                        maybeRequestNotificationPermission();
                    }
                    Intent intent = new Intent(this, KazeDownloadForegroundService.class);
                    intent.setAction("com.torvenor.app.kaze_ani.action.DOWNLOAD_UPDATE");
                    intent.putExtra("title", title);
                    intent.putExtra("subtitle", subtitle);
                    intent.putExtra("progress", clampedProgress);
                    intent.putExtra("indeterminate", ind);
                    // On Android 8 and later the first update goes through startForegroundService,
                    // which obliges the service to call startForeground promptly; later updates
                    // use startService. The flag is set only when no exception was thrown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !downloadServiceRunning) {
                        Compat.startForegroundService(this, intent);
                    } else {
                        startService(intent);
                    }
                    downloadServiceRunning = true;
                } catch (Exception ignored) {
                }
                result.success(null);
                return;
            }
            case "stopDownloadNotification": {
                String done = call.argument("completedTitle");
                if (done == null) done = "";
                // The flag is cleared before the stop intent is sent, so a failure cannot leave it
                // set. A blank completed title is left out, and if the stop intent fails,
                // stopService is tried instead, with both errors swallowed.
                if (downloadServiceRunning) {
                    downloadServiceRunning = false;
                    try {
                        Intent intent = new Intent(this, KazeDownloadForegroundService.class);
                        intent.setAction("com.torvenor.app.kaze_ani.action.DOWNLOAD_STOP");
                        if (!StringsKt.isBlank(done)) {
                            intent.putExtra("completed_title", done);
                        }
                        startService(intent);
                    } catch (Exception ignored) {
                        try {
                            stopService(new Intent(this, KazeDownloadForegroundService.class));
                        } catch (Exception ignored2) {
                        }
                    }
                }
                result.success(null);
                return;
            }
            default:
                result.notImplemented();
        }
    }
}
