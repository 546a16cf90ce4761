/*
 * Runs the whole update check on a new background thread. It reads the version file and compares
 * its versionCode with the installed one. If the file's code is higher, it downloads the APK into
 * the files directory and starts the package installer through a FileProvider URI; otherwise it
 * reports that the app is up to date. Any failure, whether network, parsing or install, lands in
 * one catch that logs it and shows the update-failed toast.
 */
package com.evvirio.iot.nfctemp.utils.downloadservice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.utils.FileUtils;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.nfctemp.utils.downloadservice.services.VersionInfo;
import com.evvirio.iot.nfctemp.utils.downloadservice.services.VersionParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Updates the app: fetches the version file at CurApplication.versionUrl and, when it offers a
 * newer version than the installed one, downloads its APK to the app's files and asks the system
 * to install it. Otherwise it says the app is up to date.
 */
public class UpdateDownloader {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UpdateDownloader(Context context) {
        // The application context outlives any activity, so the background thread keeps no
        // activity alive.
        this.context = context.getApplicationContext();
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // VersionParser throws for a file without versionName, and that surfaces in
                    // the catch below as a failed update.
                    VersionInfo latest = VersionParser.parse(new URL(CurApplication.versionUrl).openStream());
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    // Only a strictly greater code triggers a download: with 5 installed, a file
                    // offering 5 reports up to date and one offering 6 downloads.
                    if (latest.getVersionCode() > installed) {
                        install(download(latest.getUrl()));
                    } else {
                        toast(R.string.current_new);
                    }
                } catch (Exception e) {
                    LogUtils.error("update failed: " + e);
                    toast(R.string.updateFailed);
                }
            }
        }).start();
    }

    private File download(String url) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; the whole APK is held
            // in memory before the file is written.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        }
        // The path is always update.apk in the files directory, so every update uses the same
        // file.
        File apk = new File(context.getFilesDir(), "update.apk");
        FileUtils.writeFile(apk, bytes.toByteArray(), false);
        return apk;
    }

    private void install(File apk) {
        // The authority must match a provider in the manifest whose paths include the files
        // directory; otherwise getUriForFile throws and the catch reports failure.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    private void toast(final int message) {
        // A toast needs a looper thread, and this runs on the worker thread, so the toast is
        // posted to the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
