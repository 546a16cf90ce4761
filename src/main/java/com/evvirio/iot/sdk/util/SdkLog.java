/*
 * Sends messages to Android Log under the tag "SDK" at info, debug and error level. Setting the
 * public static enabled flag to false silences all three.
 */
package com.evvirio.iot.sdk.util;

import android.util.Log;

public class SdkLog {
    private static final String TAG = "SDK";

    public static boolean enabled = true;

    public static void info(String msg) {
        if (enabled) {
            Log.i(TAG, msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }


}
