/*
 * Extends the SDK's file helper so that app code reaches its static methods, such as readFile and
 * writeFile, through one class. It adds a UTF-8 charset and a read that returns null on error.
 */
package com.evvirio.iot.nfctemp.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * The app's files: the SDK's file helpers, the app's cache folder and reads that give null on failure.
 */
public class FileUtils extends com.evvirio.iot.sdk.util.FileUtils {
    public static final Charset CHARSET = Charset.forName("UTF-8");

    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    /**
     * Only IOException turns into null; any other exception still propagates, so callers check for
     * null instead of catching.
     */
    public static byte[] readBytes(File file) {
        try {
            return readFile(file);
        } catch (IOException e) {
            return null;
        }
    }
}
