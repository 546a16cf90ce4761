/*
 * Device that also accepts Android intents; callers of handleIntent must hold the
 * android.permission.NFC permission.
 */
package com.evvirio.iot.sdk.core.nfc;

import android.content.Intent;
import android.support.annotation.RequiresPermission;

import com.evvirio.iot.sdk.command.Device;

public interface NfcDevice extends Device {

    @RequiresPermission("android.permission.NFC")
    void handleIntent(Intent intent);

}
