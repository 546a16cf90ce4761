/*
 * Checks application startup and reader selection. The first test clears the static database and
 * DAO singletons by reflection and runs onCreate again, then expects the copied database file, an
 * empty local table and the crash handler installed as the default handler. The second connects
 * with the stored connection type and expects an NFC reader by default and a Wi-Fi reader after
 * WIFI is stored.
 */
package com.evvirio.iot.nfctemp.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.evvirio.iot.nfctemp.utils.AssetsDatabase;
import com.evvirio.iot.nfctemp.utils.ConnectManager;
import com.evvirio.iot.sdk.command.DeviceHub;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CurApplicationTest {
    /**
     * Robolectric creates the application from the manifest, so the cast holds.
     */
    private final CurApplication app = (CurApplication) RuntimeEnvironment.getApplication();

    @Test
    public void theApplicationStartsWithItsDatabaseAndCrashHandler() throws Exception {
        // the asset database and the DAO are process singletons: start this application afresh
        for (String field : new String[]{"daoMaster", "daoSession"}) {
            // Nulling these statics makes onCreate rebuild them; the names must match the private
            // fields, or getDeclaredField throws.
            Field f = CurApplication.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field assets = AssetsDatabase.class.getDeclaredField("instance");
        assets.setAccessible(true);
        assets.set(null, null);
        app.onCreate();

        assertTrue(app.getDatabasePath("nfc_local_db").exists());
        // The freshly opened local table starts empty.
        assertEquals(0, CurApplication.getDaoSession(app).getNFCLocalDao().count());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void connectGivesTheReaderOfTheStoredType() {
        ConnectManager manager = ConnectManager.getInstance();
        // No type is stored yet in this test, so the NFC reader is chosen.
        manager.connect(app);
        assertEquals("NFC", manager.getCurrentReader().getType());
        assertNotNull(DeviceHub.getManager());

        app.getSharedPreferences("connectType", Context.MODE_PRIVATE).edit()
                .putInt("connectType", CurApplication.CONNECT_TYPE_WIFI).commit();
        manager.connect(app);
        assertEquals("WIFI", manager.getCurrentReader().getType());
    }
}
