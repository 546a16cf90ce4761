/*
 * Every helper, whatever its name, goes to print with one of four priorities, and all except
 * log(tag, msg) use the NFCTemp tag. Nothing is written until something sets the public logEnabled
 * flag, so by default a call costs only building the message string.
 */
package com.evvirio.iot.nfctemp.utils;

import android.util.Log;

/**
 * The app's log: every method writes to android.util.Log while logEnabled is set.
 */
public class LogUtils {
    private static final String TAG = "NFCTemp";
    /**
     * Shared by all callers, so setting it once turns on every method at the same time.
     */
    public static boolean logEnabled = false;

    public static void log(String msg) {
        print(Log.INFO, TAG, msg);
    }

    public static void log(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void d(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void i(String msg) {
        print(Log.INFO, TAG, msg);
    }

    public static void w(String msg) {
        print(Log.WARN, TAG, msg);
    }

    public static void info(String msg) {
        print(Log.INFO, TAG, msg);
    }

    public static void debug(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void warn(String msg) {
        print(Log.WARN, TAG, msg);
    }

    public static void error(String msg) {
        print(Log.ERROR, TAG, msg);
    }

    public static void logDebug(String msg) {
        print(Log.DEBUG, TAG, msg);
    }

    public static void logInfo(String msg) {
        print(Log.INFO, TAG, msg);
    }

    public static void logError(String msg) {
        print(Log.ERROR, TAG, msg);
    }

    private static void print(int priority, String tag, String msg) {
        if (logEnabled) {
            // String.valueOf turns a null tag or message into the text "null", so logging null
            // does not throw.
            Log.println(priority, String.valueOf(tag), String.valueOf(msg));
        }
    }
}
