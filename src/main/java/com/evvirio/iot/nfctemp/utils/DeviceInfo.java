package com.evvirio.iot.nfctemp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.WindowManager;

/**
 * Static helpers for device and display facts.
 */
public class DeviceInfo {

    /**
     * return String of Android model
     */
    public static String getModel() {
        return StringUtils.normalize(Build.MODEL);
    }

    /**
     * return String of Device manufacturer
     */
    public static String getManufacturer() {
        return StringUtils.normalize(Build.MANUFACTURER);
    }

    /**
     * get current screen width
     *
     * @param context Activity Context
     * @return screen width
     */
    public static int getScreenWidth(Context context) {
        // Size of the default display in pixels for the current orientation, so width and height
        // swap on rotation.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    /**
     * get current screen height
     *
     * @param context Activity Context
     * @return screen height
     */
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    /**
     * @return true if the device has an NFC adapter
     */
    public static boolean isNfcAvailable(Context context) {
        boolean hasNfc = false;
        if (context != null) {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(context);
            if (mNfcAdapter != null) {
                hasNfc = true;
            }
        }
        return hasNfc;
    }

    /**
     * @return true if the device supports Wi-Fi
     */
    public static boolean hasWifi(Context context) {
        if (null == context) {
            return false;
        } else {
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
        }
    }

    /**
     * @return true if the permission is granted; otherwise asks for it with the request code
     */
    public static boolean hasOrRequestPermission(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
