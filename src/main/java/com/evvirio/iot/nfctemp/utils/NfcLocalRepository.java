/*
 * Lazily created singleton that wraps the NFCLocal DAO from the application's DaoSession and runs
 * raw queries through it.
 */
package com.evvirio.iot.nfctemp.utils;

import android.content.Context;

import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.mode.DaoSession;
import com.evvirio.iot.nfctemp.mode.NFCLocal;
import com.evvirio.iot.nfctemp.mode.NFCLocalDao;

import java.util.List;

public class NfcLocalRepository {
    private static final String TAG = NfcLocalRepository.class.getSimpleName();

    private static NfcLocalRepository instance;
    private static Context appContext;

    private DaoSession daoSession;
    private NFCLocalDao nfcLocalDao;

    private NfcLocalRepository() {
    }

    /**
     * The context is used only on the first call. Later calls return the same instance and ignore
     * the context they pass.
     */
    public static NfcLocalRepository getInstance(Context context) {
        if (instance == null) {
            instance = new NfcLocalRepository();
            if (appContext == null) {
                appContext = context.getApplicationContext();
            }
            instance.daoSession = CurApplication.getDaoSession(context);
            instance.nfcLocalDao = instance.daoSession.getNFCLocalDao();
        }
        return instance;
    }

    /**
     * where is a SQL fragment appended to the DAO's select over its table, and params fill its ?
     * placeholders in order.
     */
    public List<NFCLocal> queryRecords(String where, String... params) {
        return nfcLocalDao.queryRaw(where, params);
    }
}
