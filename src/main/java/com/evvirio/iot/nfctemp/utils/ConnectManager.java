/*
 * Process-wide singleton that owns the current reader device. Creating it loads the SDK driver
 * class by name. connect reads the connect type stored in the connectType preferences, looks the
 * reader up in DeviceHub, attaches the context and initialises the card manager. getCurrentReader
 * returns null until connect has run.
 */
package com.evvirio.iot.nfctemp.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.sdk.command.CardManager;
import com.evvirio.iot.sdk.command.Device;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.core.card.CardException;
import com.evvirio.iot.sdk.core.card.CardId;
import com.evvirio.iot.sdk.core.card.CardReader;
import com.evvirio.iot.sdk.util.SdkLog;

public class ConnectManager {
    private static ConnectManager instance;
    private Device currentReader;

    private ConnectManager() {
        loadNfcDriver();
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static ConnectManager getInstance() {
        if (instance == null) {
            instance = new ConnectManager();
        }

        return instance;
    }

    private void loadNfcDriver() {
        try {
            // Class.forName initialises the class and runs its static initialisers. A missing
            // class is only logged.
            Class.forName("com.evvirio.iot.sdk.core.driver.DriverLoader");
            SdkLog.debug("成功加载NFC设备驱动实现！");
        } catch (ClassNotFoundException e) {
            SdkLog.debug("加载NFC设备驱动发生异常，请确保相关的类库已经导入项目程序中！");
            e.printStackTrace();
        }
    }

    /**
     * Picks the reader from the stored connect type, which defaults to CONNECT_TYPE_NFC. The third branch
     * runs only for a stored value matching neither type.
     */
    public void connect(Context context) {
        if (getConnectType(context) == CurApplication.CONNECT_TYPE_NFC) {
            // If the previous reader is a CardReader, it gets openStatusReader with a null id
            // before it is replaced. A CardException there is printed and the switch goes on.
            if (this.currentReader != null
                    && this.currentReader instanceof CardReader) {
                try {
                    ((CardReader) this.currentReader).openStatusReader((CardId) null);
                } catch (CardException cardException) {
                    cardException.printStackTrace();
                }
            }

            SdkLog.debug("---------TYPE_NFC--------");

            // Every call replaces the reader with a fresh lookup and attaches it again, even when
            // the type has not changed.
            this.currentReader = DeviceHub.find("NFC");
            this.currentReader.attach(context);

            CardManager cardManager = DeviceHub.getManager();
            cardManager.init(context);

        } else if (getConnectType(context) == CurApplication.CONNECT_TYPE_WIFI) {
            SdkLog.debug("---------TYPE_WIFI--------");

            this.currentReader = DeviceHub.find("WIFI");
            this.currentReader.attach(context);

            CardManager cardManager = DeviceHub.getManager();
            cardManager.init(context);


            if (currentReader.getType().equals("WIFI")) {
                SdkLog.debug("TYPE_WIFI");
            }
        } else if ("NFC".equals(CurApplication.connectType)) {
            this.currentReader = DeviceHub.find("NFC");
            this.currentReader.attach(context);

            CardManager cardManager = DeviceHub.getManager();
            cardManager.init(context);
        }
    }

    public Device getCurrentReader() {
        return currentReader;
    }

    /**
     * Reads the connectType int from the private connectType preferences. connect calls this up to
     * twice per call.
     */
    protected int getConnectType(Context context) {
        SharedPreferences sp = context.getSharedPreferences("connectType", Context.MODE_PRIVATE);
        // With nothing stored, this returns CONNECT_TYPE_NFC.
        int connectType = sp.getInt("connectType", CurApplication.CONNECT_TYPE_NFC);
        return connectType;
    }

}
