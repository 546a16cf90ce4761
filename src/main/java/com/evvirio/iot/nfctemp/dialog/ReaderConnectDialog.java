/*
 * Shows a connection prompt at 75% of screen width with no buttons of its own. Cancelling it, for
 * example with the back key, is forwarded to the callback from the constructor as a call to its
 * onConfirm method, so that callback must be non-null.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;

public class ReaderConnectDialog extends Dialog {

    private Context context;
    private CheckBoxChangeListener.Callback cancelListener;


    public ReaderConnectDialog(Context context, int theme, CheckBoxChangeListener.Callback onBackPressListener) {
        super(context, theme);
        this.context = context;
        cancelListener = onBackPressListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_card_reader_connect, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(DeviceInfo.getScreenWidth(context)*0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view,params);

        // This is registered in onCreate, so the forwarding works only once the dialog has been
        // created. A plain dismiss() without cancel does not trigger it.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelListener.onConfirm();
            }
        });
    }
}
