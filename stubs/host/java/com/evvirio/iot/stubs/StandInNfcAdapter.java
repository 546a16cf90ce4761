package com.evvirio.iot.stubs;

import android.content.Context;
import android.nfc.NfcAdapter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric shadow of NfcAdapter for the phone's NFC hardware: the phone has an NFC adapter,
 * as the phones the app is made for do. Foreground dispatch is Robolectric's own.
 */
@Implements(NfcAdapter.class)
public class StandInNfcAdapter extends ShadowNfcAdapter {
    private static NfcAdapter adapter;

    @Implementation
    protected static synchronized NfcAdapter getDefaultAdapter(Context context) {
        // Always yields one shared adapter until reset; Android's getDefaultAdapter returns null
        // on devices without NFC.
        if (adapter == null) {
            adapter = ReflectionHelpers.callConstructor(NfcAdapter.class,
                    ClassParameter.from(Context.class, context.getApplicationContext()));
        }
        return adapter;
    }

    @Resetter
    public static synchronized void reset() {
        ShadowNfcAdapter.reset();
        adapter = null;
    }
}
