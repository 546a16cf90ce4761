/*
 * Takes an NFC intent, pulls out its tag and, when the tag supports IsoDep, connects it and hands
 * it to the shared NfcCardTransport, which does the reading, with this device set as the
 * transport's device. A tag without IsoDep becomes a listener event, while an IOException from
 * connecting or starting the transport is only logged.
 */
package com.evvirio.iot.sdk.card;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.evvirio.iot.sdk.core.nfc.NfcDevice;
import com.evvirio.iot.sdk.device.task.NfcCardTransport;
import com.evvirio.iot.sdk.util.SdkLog;

import java.io.IOException;

/**
 * The phone's NFC reader. Each tag it is handed goes to the NFC transport, which reads it.
 */
public class NfcCardDevice extends AbstractDevice implements NfcDevice {

    @Override
    public String getType() {
        return "NFC";
    }

    /**
     * Connects the intent's IsoDep tag and starts (or resumes) reading it. A tag that is not
     * IsoDep is reported to the card listener as an exception (type 6).
     */
    @Override
    public void handleIntent(Intent intent) {
        // An intent without a tag is dropped silently, with no event and no log.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            return;
        }
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            dispatchEvent(obtainEvent(null, null, 6, "Not an IsoDep tag"));
            return;
        }
        try {
            isoDep.connect();
            NfcCardTransport transport = NfcCardTransport.getInstance();
            transport.setDevice(this);
            transport.attach(isoDep);
            transport.startOrResume();
        } catch (IOException e) {
            // No event is dispatched here, so the card listener is not told of this failure.
            SdkLog.error("NFC tag not read: " + e);
        }
    }
}
