/*
 * Exercises MainActivity through its method channel and its system side effects:
 * picture-in-picture params and control broadcasts, the keep-screen-on flag, brightness, volume,
 * the downloads directory, the app version, and opening URLs or sharing text. Each test starts
 * from a freshly launched activity built by AppHost.
 */
package com.torvenor.app.kaze_ani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Rational;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppHost.PipParams.class, AppHost.ForegroundStarts.class})
public class MainActivityTest {
    // Must equal the action of the receiver the activity registers for its picture-in-picture
    // buttons.
    private static final String ACTION_PIP_CONTROL = "com.torvenor.app.kaze_ani.PIP_CONTROL";

    private AppHost host;

    @Before
    public void launch() {
        host = new AppHost();
    }

    @Test
    public void startUpOpensChannelAndRegistersReceiverUntilDestroyed() {
        // Start-up is expected to leave the channel answering, the kaze_updates notification
        // channel created and the cutout mode applied to the window.
        assertEquals(true, host.call("isPipSupported"));
        assertNotNull(host.app.getSystemService(NotificationManager.class).getNotificationChannel("kaze_updates"));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            host.activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        Intent control = new Intent(ACTION_PIP_CONTROL);
        assertTrue(shadowOf(host.app).hasReceiverForIntent(control));
        // Destroying the activity must unregister the control receiver.
        host.controller.destroy();
        assertFalse(shadowOf(host.app).hasReceiverForIntent(control));
    }

    @Test
    public void pipParamsFollowTheConfigAndModeChangesReachDart() {
        // 4:3 is inside the allowed range, so it is kept; with playback on, the middle of the
        // three actions reads Pause and auto-enter is enabled.
        host.call("setPipConfig", "enabled", true, "isPlaying", true, "aspectWidth", 4, "aspectHeight", 3);
        PictureInPictureParams params = AppHost.lastPipParams();
        assertEquals(new Rational(4, 3), params.getAspectRatio());
        assertEquals(3, params.getActions().size());
        assertEquals("Pause", params.getActions().get(1).getTitle());
        assertTrue(params.isAutoEnterEnabled());
        assertTrue(params.isSeamlessResizeEnabled());

        assertEquals(true, host.call("enterPip"));
        assertTrue(host.activity.isInPictureInPictureMode());
        // The mode change is forwarded to Dart as exactly one onPipModeChanged message.
        host.activity.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(List.of("onPipModeChanged true"), host.toDart);
    }

    @Test
    public void pipRatioStaysInBoundsAndAutoEnterNeedsPlayback() {
        // 32:9 is about 3.56, above the 2.35 cap, so the ratio becomes 235/100; without isPlaying,
        // auto-enter stays off and the button reads Play.
        host.call("setPipConfig", "enabled", true, "aspectWidth", 32, "aspectHeight", 9);
        assertEquals(new Rational(235, 100), AppHost.lastPipParams().getAspectRatio());
        assertFalse(AppHost.lastPipParams().isAutoEnterEnabled());
        assertEquals("Play", AppHost.lastPipParams().getActions().get(1).getTitle());
        // 1:3 is about 0.33, below the 0.45 floor, so it is raised to 45/100; enabled is left out
        // here, yet the params are still rebuilt.
        host.call("setPipConfig", "aspectWidth", 1, "aspectHeight", 3);
        assertEquals(new Rational(45, 100), AppHost.lastPipParams().getAspectRatio());
        // A zero width gives no usable ratio, so the default 16:9 is used.
        host.call("setPipConfig", "aspectWidth", 0, "aspectHeight", 3);
        assertEquals(new Rational(16, 9), AppHost.lastPipParams().getAspectRatio());
    }

    @Test
    public void pipIsRefusedWithoutTheDeviceFeature() {
        // The feature is switched off after launch; both calls must then answer false and no mode
        // change may occur.
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        assertEquals(false, host.call("isPipSupported"));
        assertEquals(false, host.call("enterPip"));
        assertFalse(host.activity.isInPictureInPictureMode());
    }

    @Test
    public void pipButtonsReachDart() {
        // Control types 1, 2 and 3 map in order to rewind10, togglePlayPause and forward10.
        for (int type = 1; type <= 3; type++) {
            host.app.sendBroadcast(new Intent(ACTION_PIP_CONTROL).putExtra("control_type", type));
        }
        // Broadcasts are delivered on the main looper, so it must be idled before toDart is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onPipAction rewind10", "onPipAction togglePlayPause", "onPipAction forward10"), host.toDart);
    }

    @Test
    public void pipButtonsOfUnknownTypeAreIgnored() {
        // Type 4 and an intent without control_type both send nothing to Dart.
        host.app.sendBroadcast(new Intent(ACTION_PIP_CONTROL).putExtra("control_type", 4));
        host.app.sendBroadcast(new Intent(ACTION_PIP_CONTROL));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.toDart.isEmpty());
    }

    @Test
    public void wakelockSetsAndClearsKeepScreenOn() {
        host.call("setWakelock", "enabled", true);
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        host.call("setWakelock", "enabled", false);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void brightnessIsTheWindowValue() {
        // getBrightness reads back the window's own override while one is set.
        host.call("setBrightness", "value", 0.6);
        assertEquals(0.6, (double) host.call("getBrightness"), 1e-6);
    }

    @Test
    public void brightnessIsBoundedAndNegativeHandsBackToTheSystem() {
        // 0.0 is raised to 0.01, 1.7 is cut to 1, and a negative value restores
        // BRIGHTNESS_OVERRIDE_NONE.
        host.call("setBrightness", "value", 0.0);
        assertEquals(0.01f, host.activity.getWindow().getAttributes().screenBrightness, 0f);
        host.call("setBrightness", "value", 1.7);
        assertEquals(1f, host.activity.getWindow().getAttributes().screenBrightness, 0f);
        host.call("setBrightness", "value", -1.0);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE,
            host.activity.getWindow().getAttributes().screenBrightness, 0f);
        // With no override, getBrightness falls back to the system setting scaled from 0 to 255:
        // 51 / 255 = 0.2.
        Settings.System.putInt(host.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        assertEquals(0.2, (double) host.call("getBrightness"), 1e-9);
    }

    @Test
    public void volumeIsTheMusicStreamAsAFraction() {
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        host.call("setVolume", "value", 0.4);
        // The fraction is scaled by the stream maximum and rounded, and getVolume divides the
        // current step by that maximum.
        assertEquals(Math.round(0.4 * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (double) max, (double) host.call("getVolume"), 1e-9);
    }

    @Test
    public void volumeRoundsToTheNearestStepWithinTheStream() {
        AudioManager audio = host.app.getSystemService(AudioManager.class);
        // Setting the stream to 15 confirms that the maximum is 15, the range the rounding below
        // is checked against.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        // 0.46 * 15 = 6.9 rounds to 7, 0.5 * 15 = 7.5 rounds up to 8, 1.4 is held at 15 and -0.2
        // at 0.
        host.call("setVolume", "value", 0.46);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.call("setVolume", "value", 0.5);
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.call("setVolume", "value", 1.4);
        assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        host.call("setVolume", "value", -0.2);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void downloadsDirectoryIsCreated() {
        // The directory is kaze_downloads under the app's files directory and must exist once its
        // path is returned.
        File dir = new File(host.app.getFilesDir(), "kaze_downloads");
        assertEquals(dir.getAbsolutePath(), host.call("getDownloadsDirectory"));
        assertTrue(dir.isDirectory());
    }

    @Test
    public void appVersionIsTheManifestVersionName() {
        // Expects the manifest version name of the test build.
        assertEquals("1.0.0", host.call("getAppVersion"));
    }

    @Test
    public void openUrlStartsAViewerInANewTask() {
        // A valid URL starts an ACTION_VIEW intent with FLAG_ACTIVITY_NEW_TASK; a blank URL
        // returns false and starts nothing.
        assertEquals(true, host.call("openUrl", "url", "https://example.org/ep/1"));
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/ep/1"), view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(false, host.call("openUrl", "url", " "));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void shareTextOffersAChooserWithSubjectOnlyWhenNotBlank() {
        assertEquals(true, host.call("shareText", "text", "Nonton ini", "subject", "KAZE"));
        // The started intent is a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT.
        Intent send = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Nonton ini", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("KAZE", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A blank subject is left out rather than sent as a space, while blank text refuses the
        // share altogether.
        assertEquals(true, host.call("shareText", "text", "Nonton ini", "subject", " "));
        send = shadowOf(host.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
        assertEquals(false, host.call("shareText", "text", "\t"));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void unknownCallIsNotImplemented() {
        // Any method the handler does not know is answered with notImplemented.
        assertEquals(AppHost.NOT_IMPLEMENTED, host.call("getBatteryLevel"));
    }
}
