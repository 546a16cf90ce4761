/*
 * Runs the whole app under Robolectric in one test. start points the app's URLs and reader address
 * at local servers, sets the Wi-Fi scan and connection through shadows, shows the launcher
 * activity, and when a tag file is given, delivers it and follows each activity the app starts.
 * show builds an activity, waits, prints its visible text and saves a PNG, while next polls for
 * the next started activity.
 */
package com.evvirio.iot.nfctemp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.stubs.StandInReader;
import com.evvirio.iot.stubs.StandInServer;
import com.evvirio.iot.stubs.StandInTag;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: does the host's part. It runs the stand-in server and Wi-Fi reader on 127.0.0.1 (the
 * reader's network WNFCRead-01 in the Wi-Fi scan and joined), starts the app's launcher activity,
 * delivers the tag image given as -Dtag=file as the NFC intent a phone would (and puts it on the
 * reader), starts the activities the app starts, then prints the texts on screen and saves a
 * screenshot of each screen to target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Try-with-resources closes the server and the reader when the run ends, even after a
        // failure.
        try (StandInServer server = new StandInServer(); StandInReader reader = new StandInReader()) {
            CurApplication.versionUrl = server.url("/version.xml");
            CurApplication.humidityUploadUrl = server.url("/api/humiture");
            // The reader's host and port reach the app as system properties.
            System.setProperty("evvirio.reader.host", "127.0.0.1");
            System.setProperty("evvirio.reader.port", String.valueOf(reader.port()));
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            ScanResult network = new ScanResult();
            network.SSID = "WNFCRead-01";
            shadowOf(wifi).setScanResults(Collections.singletonList(network));
            WifiInfo joined = ShadowWifiInfo.newInstance();
            // The joined SSID carries quotes, as WifiInfo.getSSID returns them for a UTF-8 name,
            // while the scan result's SSID does not.
            shadowOf(joined).setSSID("\"WNFCRead-01\"");
            shadowOf(wifi).setConnectionInfo(joined);
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            ActivityController<Activity> screen = show(launch);
            // Without -Dtag, only the launcher screen is shown.
            String tag = System.getProperty("tag");
            if (tag != null) {
                // The same image goes on the reader and into the NFC intent, built with fixed ID
                // bytes.
                StandInTag image = new StandInTag(new byte[]{4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}, new File(tag));
                reader.putOn(image);
                // newIntent hands the intent to the launcher activity that is already running.
                screen.newIntent(image.intent());
                // Each newly started activity is shown in turn. The chain ends when the current
                // one starts nothing within 5 s.
                for (Intent started = next(screen.get()); started != null; started = next(screen.get())) {
                    screen = show(started);
                }
            }
        }
    }

    /** Waits up to 5 s for the app's threads to start an activity. */
    private static Intent next(Activity screen) throws InterruptedException {
        // 50 rounds of 100 ms make the 5 s. Idling the main looper runs the tasks the app's
        // threads posted, which may start the activity.
        for (int i = 0; i < 50; i++) {
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> show(Intent intent) throws Exception {
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        // Two seconds are left for the app's background work, then its posted main-thread tasks
        // run before the screen is read.
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + type.getSimpleName());
        print(root);
        // Bitmap.createBitmap throws if the decor view has zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The file is named after the activity class, so a second screen of the same class
        // overwrites the first.
        File file = new File("target", type.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
        return controller;
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView such as buttons print too, and empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
