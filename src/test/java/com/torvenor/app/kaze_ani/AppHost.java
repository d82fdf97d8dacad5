/*
 * Drives MainActivity under Robolectric: the constructor turns on the picture-in-picture feature,
 * sets the activity up and logs each message to Dart in toDart. Every call is sent on CHANNEL, the
 * main looper is idled so the handler replies, and runServices then feeds queued starts to a
 * KazeDownloadForegroundService controller. The two shadows record what the plain fakes lose.
 */
package com.torvenor.app.kaze_ani;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.Application;
import android.app.PictureInPictureParams;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Plays the device's and the Dart side's parts around MainActivity: launches it, sends method
 * calls over its channel, and hands each service intent that it starts to the service the way
 * Android does. Classes that use it run with {@code @Config(shadows = {AppHost.PipParams.class,
 * AppHost.ForegroundStarts.class})}.
 */
final class AppHost {
    static final String CHANNEL = "com.torvenor.app.kaze_ani/native";
    /**
     * Returned by call when the handler reports notImplemented; LaunchApp compares replies with it
     * by identity.
     */
    static final String NOT_IMPLEMENTED = "not implemented";

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** What the activity sent to the Dart side, as "method arguments". */
    final List<String> toDart = new ArrayList<>();
    ServiceController<KazeDownloadForegroundService> service;
    /**
     * Counts up across all service starts, so every startCommand gets a fresh, increasing start
     * id, beginning at 1, even after the service is rebuilt.
     */
    private int startId;

    AppHost() {
        // Set before setup so the activity already sees the feature while it starts up;
        // MainActivityTest turns it off later to test refusal.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Keeps each message to Dart as the method name and its arguments joined by one space, for
        // example "onPipModeChanged true".
        messenger().setDartListener((channel, method, arguments, callback) -> toDart.add(method + " " + arguments));
    }

    BinaryMessenger messenger() {
        return activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Sends a call as the Dart side does, with its arguments as key and value pairs. */
    Object call(String method, Object... arguments) {
        Map<String, Object> map = new HashMap<>();
        // Arguments must come as key then value with an even count; an odd count makes arguments[i
        // + 1] run out of bounds on the last key.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put((String) arguments[i], arguments[i + 1]);
        }
        return call(method, map);
    }

    Object call(String method, Map<String, Object> arguments) {
        // A one-slot array lets the anonymous Result write the reply; it stays null if neither
        // callback runs.
        Object[] reply = {null};
        messenger().send(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply[0] = result;
            }

            @Override
            public void notImplemented() {
                reply[0] = NOT_IMPLEMENTED;
            }
        });
        // Runs whatever the handler posted to the main looper before the reply and the service
        // queue are read.
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        return reply[0];
    }

    /** One service instance while it runs: created once, then a start command per intent. */
    void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(KazeDownloadForegroundService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            // After stopSelf the instance is destroyed and dropped, so the next started intent
            // builds a new service, as a fresh foreground start expects.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** The intents that went through Context.startForegroundService. */
    List<Intent> foregroundStarts() {
        // Reads the ForegroundStarts shadow of the activity's base context, so the test class's
        // @Config must list that shadow or the cast fails.
        return ((ForegroundStarts) Shadow.extract(activity.getBaseContext())).intents;
    }

    static PictureInPictureParams lastPipParams() {
        return ((PipParams) Shadow.extract(ActivityClient.getInstance())).last;
    }

    /** Keeps the params that the activity hands to the system. */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class PipParams {
        PictureInPictureParams last;

        @Implementation
        protected void setPictureInPictureParams(IBinder token, PictureInPictureParams params) {
            last = params;
        }
    }

    /** Tells foreground starts apart from plain ones, which Robolectric records alike. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ForegroundStarts extends ShadowContextImpl {
        final List<Intent> intents = new ArrayList<>();

        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent service) {
            intents.add(service);
            // Delegating keeps Robolectric's own record of the start, so getNextStartedService
            // still returns the intent for runServices.
            return super.startForegroundService(service);
        }
    }
}
