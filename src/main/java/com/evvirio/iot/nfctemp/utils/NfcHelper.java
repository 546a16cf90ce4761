/*
 * Wraps one activity's NFC adapter. init fetches the adapter and builds a pending intent that
 * reopens the same activity, start turns on foreground dispatch for IsoDep tags, and stop turns it
 * off. init must run before start. The platform allows dispatch only while the activity is
 * resumed, so start and stop pair with onResume and onPause.
 */
package com.evvirio.iot.nfctemp.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Build;

/**
 * NFC foreground dispatch: while started, IsoDep tags come to the activity as
 * ACTION_TECH_DISCOVERED intents. Does nothing on a device without NFC.
 */
public class NfcHelper {
    private final Activity activity;
    private NfcAdapter adapter;
    private PendingIntent pendingIntent;

    public NfcHelper(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        adapter = NfcAdapter.getDefaultAdapter(activity);
        // SINGLE_TOP delivers a tag to the running activity through onNewIntent instead of
        // starting a new copy of it.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // From API 31 a PendingIntent must declare its mutability; it is mutable so that the
        // system can add the tag's extras.
        pendingIntent = PendingIntent.getActivity(activity, 0, intent,
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
    }

    public void start() {
        // adapter is null on a device without NFC and also before init, and in both cases start
        // and stop do nothing.
        if (adapter != null) {
            adapter.enableForegroundDispatch(activity, pendingIntent,
                    new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                    new String[][]{{IsoDep.class.getName()}});
        }
    }

    public void stop() {
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }
}
