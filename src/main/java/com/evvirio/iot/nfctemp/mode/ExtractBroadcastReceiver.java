/*
 * Forwards a file path, carried in a broadcast's KEY_CACHE_SETTING extra, to one registered
 * callback.
 */
package com.evvirio.iot.nfctemp.mode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExtractBroadcastReceiver extends BroadcastReceiver {
    public static final String FILE_ACTION = "com.evvirio.iot.nfctemp.action";

    BroadcastCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        String path = intent.getStringExtra("KEY_CACHE_SETTING");
        // Intents without the extra are ignored. setOnBroadcastCallback must be called before any
        // broadcast with a path arrives.
        if (path != null)
            callback.onGetFile(path);
    }

    public void setOnBroadcastCallback(BroadcastCallback callback) {
        this.callback = callback;
    }

    public interface BroadcastCallback {
        public void onGetFile(String path);
    }
}
