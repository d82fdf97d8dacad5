/*
 * Runs the app as a scripted session: the calls in the calls system property are replayed one by
 * one through AppHost. After each call it prints the reply, any activities started, a new
 * foreground start and every active notification, while messages to Dart are printed as they
 * arrive.
 */
package com.torvenor.app.kaze_ani;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches MainActivity on Robolectric and sends it the calls of -Dcalls, a JSON array
 * of {"method": ..., "arguments": {...}}, as the Dart side does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PipParams.class, AppHost.ForegroundStarts.class})
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        AppHost host = new AppHost();
        host.messenger().setDartListener(
            (channel, method, arguments, callback) -> System.out.println("to Dart: " + method + " " + arguments));
        // Without a calls property the list is empty and the test only launches the activity.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String method = call.getString("method");
            Map<String, Object> arguments = new HashMap<>();
            JSONObject json = call.optJSONObject("arguments");
            // Arguments are optional; a missing object leaves keys null and the map empty.
            for (Iterator<String> keys = json == null ? null : json.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                // JSON null is turned into Java null, because get would otherwise return
                // JSONObject.NULL.
                arguments.put(key, json.isNull(key) ? null : json.get(key));
            }
            // Counted before the call so that only a foreground start made by this call is
            // reported.
            int foregroundStarts = host.foregroundStarts().size();
            Object reply = host.call(method, arguments);
            System.out.println(method + " -> " + (reply == AppHost.NOT_IMPLEMENTED ? "not implemented" : reply));
            // Drains the queue of started activities so each one is printed once.
            for (Intent started; (started = shadowOf(host.activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started activity: " + started + " " + describe(started.getExtras()));
            }
            if (host.foregroundStarts().size() > foregroundStarts) {
                System.out.println("  service started in the foreground");
            }
            NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
            // Lists every notification still active, so ones posted by earlier calls are printed
            // again after each call.
            for (StatusBarNotification shown : shadowOf(notifications).getActiveNotifications()) {
                Bundle extras = shown.getNotification().extras;
                System.out.println("  notification " + shown.getId() + ": "
                    + extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + extras.getCharSequence(Notification.EXTRA_TEXT) + " | progress "
                    + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }
    }

    // Flattens extras into key=value pairs; a nested Intent, such as a chooser's EXTRA_INTENT, is
    // described recursively and arrays are printed element by element. Null extras give an empty
    // string.
    private static String describe(Bundle extras) {
        if (extras == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            text.append(key).append('=').append(value instanceof Intent ? value + " " + describe(((Intent) value).getExtras())
                : value instanceof Object[] ? Arrays.toString((Object[]) value) : value).append(' ');
        }
        // trim drops the trailing space left after the last pair.
        return text.toString().trim();
    }
}
