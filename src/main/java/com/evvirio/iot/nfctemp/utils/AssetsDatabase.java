/*
 * Copies a SQLite file from the app's assets into its database directory, opens it, and keeps one
 * open handle per file name for the life of the singleton. init stores a context once, and
 * getInstance returns null until then. openDatabase copies the file when a SharedPreferences flag
 * for that name is unset or the file is missing, copies it again when updated is true, and caches
 * the handle it opens.
 */
package com.evvirio.iot.nfctemp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class AssetsDatabase {

    private static String logTag = "AssetsDatabase";

    /**
     * Cache of open handles keyed by asset name. A hit returns the stored handle without looking
     * at updated or at the file.
     */
    private Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();
    private Context context = null;
    private static AssetsDatabase instance = null;

    /**
     * 初始化 Context
     */
    private AssetsDatabase(Context mContext) {
        this.context = mContext;
    }

    /**
     * 初始化AssetsDb数据库
     */
    public static void init(Context mContext) {
        // Only the first call's context is kept; later calls are ignored.
        if (instance == null) {
            instance = new AssetsDatabase(mContext);
        }
    }

    public static AssetsDatabase getInstance() {
        return instance;
    }

    /**
     * get database from "assets" directory
     */
    public SQLiteDatabase openDatabase(String dbfile, boolean updated) {
        SQLiteDatabase result = null;

        // Because of this cache, updated takes effect only on the first open of a given name by
        // this instance.
        if (databases.get(dbfile) != null) {
            result = databases.get(dbfile);
        } else {
            if (this.context == null) {
                return result;
            }

            Log.i(logTag, String.format("Create database %s", dbfile));

            String sfile = this.context.getApplicationContext().getDatabasePath(dbfile)
                    .getAbsolutePath();

            File file = new File(sfile);
            SharedPreferences dbs = this.context.getSharedPreferences(AssetsDatabase.class.toString(),
                    Context.MODE_PRIVATE);
            // The flag is written only after a full copy, so either a missing flag or a missing
            // file leads to a fresh copy.
            boolean flag = dbs.getBoolean(dbfile, false);
            if (!flag || !file.exists()) {
                // The parent directory comes from cutting the path at the last slash:
                // .../databases/x.db gives .../databases.
                file = new File(sfile.substring(0, sfile.lastIndexOf("/")));
                Log.i("---------->", file.getAbsolutePath());

                if (!file.exists() && !file.mkdirs()) {
                    Log.i(logTag, "Create \"" + file.getAbsolutePath() + "\" fail!");
                    return result;
                }

                if (!copyAssetToFile(dbfile, sfile)) {
                    return result;
                } else {
                    // commit writes synchronously, so the flag is on disk before the database is
                    // opened.
                    dbs.edit().putBoolean(dbfile, true).commit();
                }

            } else {
                // When updated is set and a copy exists, that copy is deleted and the asset is
                // copied again; the flag stays true.
                if (updated) {
                    if (updated && file.exists()) {
                        file.delete();
                        file = new File(sfile.substring(0, sfile.lastIndexOf("/")));
                        Log.i("---------->", file.getAbsolutePath());

                        if (!file.exists() && !file.mkdirs()) {
                            Log.i(logTag, "Create \"" + file.getAbsolutePath() + "\" fail!");
                            return result;
                        }

                        if (!copyAssetToFile(dbfile, sfile)) {
                            Log.i(logTag, String.format("Copy %s to %s fail!", dbfile, sfile));
                            // A partial copy is removed, so the next call copies again.
                            new File(sfile).delete();
                            return result;
                        }
                    }
                }
            }

            // NO_LOCALIZED_COLLATORS opens the file read-write without setting up the locale
            // collator, so the copied file needs no android_metadata table.
            result = SQLiteDatabase.openDatabase(sfile, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            if (result != null) {
                databases.put(dbfile, result);
            }
        }

        return result;
    }

    /**
     * Streams the asset into des in 1 KB chunks, overwriting des. Returns true only when every
     * chunk is written and both streams close. On any exception it closes whatever was opened and
     * returns false.
     */
    private boolean copyAssetToFile(String assetsSrc, String des) {
        boolean result = false;
        InputStream istream = null;
        OutputStream ostream = null;
        try {
            AssetManager am = this.context.getAssets();
            istream = am.open(assetsSrc);
            ostream = new FileOutputStream(des);
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = istream.read(buffer)) > 0) {
                ostream.write(buffer, 0, length);
            }
            istream.close();
            ostream.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();

            try {
                if (istream != null) {
                    istream.close();
                }

                if (ostream != null) {
                    ostream.close();
                }

            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        return result;
    }
}
