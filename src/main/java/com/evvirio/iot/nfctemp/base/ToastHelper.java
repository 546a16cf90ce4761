/*
 * Reuses a single Toast. The first show creates it, and later calls change its text and show it
 * again, so successive messages update the same toast instead of creating new ones.
 */
package com.evvirio.iot.nfctemp.base;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private Context context;

    private Toast toast = null;

    public ToastHelper(Context context) {
        this.context = context;
    }

    public void show(String string) {
        if (toast == null) {
            toast = Toast.makeText(context, string, Toast.LENGTH_SHORT);
        } else {
            toast.setText(string);
        }
        toast.show();
    }


}
