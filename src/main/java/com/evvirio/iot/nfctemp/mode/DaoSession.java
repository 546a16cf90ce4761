package com.evvirio.iot.nfctemp.mode;

import android.database.sqlite.SQLiteDatabase;

import b.a.a.b.d_2;
import b.a.a.c.a_2;
import b.a.a.c_2;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoSession extends c_2 {

    private final a_2 nFCLocalDaoConfig;

    private final NFCLocalDao nFCLocalDao;

    public DaoSession(SQLiteDatabase db, d_2 type, Map<Class<? extends b.a.a.a_2<?, ?>>,
                a_2> daoConfigMap) {
        super(db);

        nFCLocalDaoConfig = daoConfigMap.get(NFCLocalDao.class).a();
        nFCLocalDaoConfig.a(type);

        nFCLocalDao = new NFCLocalDao(nFCLocalDaoConfig, this);

        registerDao(NFCLocal.class, nFCLocalDao);
    }

    public void clear() {
        nFCLocalDaoConfig.b().a();
    }

    public NFCLocalDao getNFCLocalDao() {
        return nFCLocalDao;
    }

}
