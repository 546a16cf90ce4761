/*
 * Registers three drivers once, when the class is initialized: an NFC card device and a WiFi
 * device go to DeviceHub.register, and a CardManagerImpl becomes the hub's manager. Each step has
 * its own try block, so a failed step prints its message and stack trace and the remaining steps
 * still run.
 */
package com.evvirio.iot.sdk.core.driver;

import com.evvirio.iot.sdk.card.CardManagerImpl;
import com.evvirio.iot.sdk.card.NfcCardDevice;
import com.evvirio.iot.sdk.card.WifiDevice;
import com.evvirio.iot.sdk.command.CardManager;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.core.card.CardReader;
import com.evvirio.iot.sdk.core.nfc.NfcDevice;

public class DriverLoader {


    static {
        try {
            NfcDevice deviceNfc = new NfcCardDevice();
            DeviceHub.register(deviceNfc);
            System.out.println("成功加载官方NFC设备驱动。");
        } catch (Exception e) {
            System.out.println("加载官方NFC设备驱动失败。");
            e.printStackTrace();
        }
        try {
            CardReader deviceWifi = new WifiDevice();
            DeviceHub.register(deviceWifi);
            System.out.println("成功加载官方WIFI设备驱动。");
        } catch (Exception e) {
            System.out.println("加载官方Wifi设备驱动失败。");
            e.printStackTrace();
        }
        try {
            CardManager cardManagerImp = new CardManagerImpl();
            DeviceHub.setManager(cardManagerImp);
            System.out.println("成功加载官方CardManager设备驱动。");
        } catch (Exception e) {
            System.out.println("加载官方CardManager设备驱动失败。");
            e.printStackTrace();
        }
    }
}
