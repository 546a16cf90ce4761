/*
 * Holds the one NFCLocalDao of a greenDAO session over the given database and registers it for the
 * NFCLocal entity.
 */
package com.evvirio.iot.nfctemp.mode;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig nFCLocalDaoConfig;

    private final NFCLocalDao nFCLocalDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>,
                DaoConfig> daoConfigMap) {
        super(db);

        // Cloning the shared config gives this session its own identity scope of the requested
        // type, so clear() empties only this session's cached NFCLocal entities.
        nFCLocalDaoConfig = daoConfigMap.get(NFCLocalDao.class).clone();
        nFCLocalDaoConfig.initIdentityScope(type);

        nFCLocalDao = new NFCLocalDao(nFCLocalDaoConfig, this);

        registerDao(NFCLocal.class, nFCLocalDao);
    }

    public void clear() {
        nFCLocalDaoConfig.getIdentityScope().clear();
    }

    public NFCLocalDao getNFCLocalDao() {
        return nFCLocalDao;
    }

}
