/*
 * Application startup. It sets process-wide configuration, notes whether NFC is present and opens
 * the bundled local database through AssetsDatabase. It then installs the crash handler. It also
 * builds one greenDAO DaoMaster and one DaoSession over the same "nfc_local_db" database when they
 * are first asked for, and keeps them in static fields that every caller shares.
 */
package com.evvirio.iot.nfctemp.base;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import com.evvirio.iot.nfctemp.mode.DaoMaster;
import com.evvirio.iot.nfctemp.mode.DaoSession;
import com.evvirio.iot.nfctemp.utils.AssetsDatabase;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.nfctemp.utils.LogUtils;

public class CurApplication extends Application {

    /**
     * Set only by the first onCreate and never cleared.
     */
    private static CurApplication instance;
    private static DaoMaster daoMaster;
    private static DaoSession daoSession;

    /**
     * Stays null on devices without NFC, because onCreate only ever sets it to "NFC".
     */
    public static String connectType = null;
    public static boolean debugEnabled = true;
    public static int readBufferSize = 4096;
    public static int writeBufferSize = 1024 * 5;
    public static int appId = 1992294;
    public static int codeA = 1 * 2;
    public static int codeB = 1;
    public static int codeC = 2;
    public static int codeD = 3;
    public static int codeE = 4;
    public static int codeF = 5;
    public static int codeG = 6;
    public static int codeH = 7;
    public static String versionUrl = "http://203.0.113.10:8089/version.xml";
    public static int maxFileSize = 1024 * 200;
    public static String humidityUploadUrl = "http://203.0.113.10:8089/api/humiture";

    /**
     * 0 equals CONNECT_TYPE_NFC, so an unsaved preference reads as NFC in BaseNfcActivity.
     */
    public static int defaultConnectType = 0;
    public static String accessKey = "123456";

    public static boolean uploadEnabled = false;

    public static String buildType = "Beta";
    public static boolean isRelease = false;

    /**
     * The stored connection type, "connectType" in the "connectType" preferences.
     */
    public static final int CONNECT_TYPE_NFC = 0;
    public static final int CONNECT_TYPE_WIFI = 1;
    public static final int CONNECT_TYPE_WIFI_NFC = 2;
    /**
     * True until the Discovery tab has made its first connection choice.
     */
    public static boolean needReconnect = true;
    public static String DEFAULT_UPLOAD_NAME = "";
    public static final int PERMISSION_REQUEST_CODE = 1;
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;


    @Override
    public void onCreate() {
        super.onCreate();
        // Switched on first, so that the storage check below is logged.
        LogUtils.logEnabled = true;
        if (instance == null) {
            instance = this;

        }
        if (DeviceInfo.isNfcAvailable(this)) {
            connectType = "NFC";
        }
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {// 先判断sd卡是否可读写
            LogUtils.log("----------有SDcard---------");
        } else {
            LogUtils.log("----------没有SDcard---------");
        }
        AssetsDatabase.init(getApplicationContext());
        AssetsDatabase manager = AssetsDatabase.getInstance();
        // Opened under the same name that getDaoMaster later hands to its open helper.
        manager.openDatabase("nfc_local_db", true);
        CrashHandler catchHandler = CrashHandler.getInstance();
        catchHandler.init(getApplicationContext());
    }

    public static DaoMaster getDaoMaster(Context context) {
        // Built only on the first call; later calls return the cached master whatever context they
        // pass.
        if (daoMaster == null) {
            DaoMaster.OpenHelper helper = new DaoMaster.DevOpenHelper(context, "nfc_local_db", null);
            daoMaster = new DaoMaster(helper.getWritableDatabase());
        }
        return daoMaster;
    }

    public static DaoSession getDaoSession(Context context) {
        if (daoSession == null) {
            if (daoMaster == null) {
                daoMaster = getDaoMaster(context);
            }
            // A single session is created and cached, so all callers share it.
            daoSession = daoMaster.newSession();
        }
        return daoSession;
    }

}
