/*
 * Wraps a Wi-Fi scan result as a card identifier whose id is the network SSID.
 */
package com.evvirio.iot.sdk.card;

import android.net.wifi.ScanResult;

import com.evvirio.iot.sdk.core.card.CardId;

public class WifiEntry implements CardId{
    ScanResult scanResult;

    public WifiEntry(ScanResult scanResult){
        this.scanResult = scanResult;
    }
    @Override
    public String getId() {
        return scanResult.SSID;
    }
}
