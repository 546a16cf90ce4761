/*
 * Catches every uncaught exception in the process once init has run. It logs the stack trace,
 * appends it with the time and thread name to crash.log in the files directory, then passes the
 * crash to the default handler it replaced. uncaughtException reads the context that init stores,
 * so init must come first.
 */
package com.evvirio.iot.nfctemp.base;

import android.content.Context;

import com.evvirio.iot.nfctemp.utils.FileUtils;
import com.evvirio.iot.nfctemp.utils.LogUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Appends the trace of an uncaught exception to crash.log in the app's files and then hands the
 * crash on to the handler that was the default before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();
    private Thread.UncaughtExceptionHandler previousHandler;
    private Context context;

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when this is already the default stops a second init from saving itself as
        // previousHandler, which would make uncaughtException call itself without end.
        if (current != this) {
            previousHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        LogUtils.error(trace.toString());
        String entry = new Date() + " " + thread.getName() + "\n" + trace + "\n";
        FileUtils.writeFile(new File(context.getFilesDir(), "crash.log"), entry.getBytes(FileUtils.CHARSET), true);
        // With no earlier handler, the method just returns after the entry is written.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
