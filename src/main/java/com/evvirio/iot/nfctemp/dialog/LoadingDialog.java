/*
 * Builds a progress dialog from a custom layout that wraps its content and that Back can cancel.
 * The connection type passed to the constructor picks the tip text once, when the dialog is first
 * created.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.CurApplication;

/**
 * Progress dialog whose tip text depends on the connection type given at construction.
 */
public class LoadingDialog extends ProgressDialog {
    /**
     * Read only in setupView during onCreate, so changing it after the first show does not change
     * the text.
     */
    int connectType;
    private TextView tipText;

    public LoadingDialog(Context context, int theme, int connectType) {
        super(context, theme);
        this.connectType = connectType;
    }

    @Override
    protected void onCreate(Bundle savedInstanecState) {
        super.onCreate(savedInstanecState);
        setupView(getContext());
    }

    private void setupView(Context context) {
        setCancelable(true);
        // Back cancels the dialog, but touching outside does not.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.produce_progress_dialog);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The layout must contain tv_load_dialog, or tipText is null and the setText calls below
        // throw.
        tipText = findViewById(R.id.tv_load_dialog);

        // Other types, such as WIFI_NFC, keep the text from the layout.
        if (connectType == CurApplication.CONNECT_TYPE_WIFI) {
            tipText.setText(R.string.wifiLoadingTips);
        } else if (connectType == CurApplication.CONNECT_TYPE_NFC) {
            tipText.setText(R.string.loading);
        }

        // The changed attributes are written back here, so the window applies the WRAP_CONTENT
        // width and height.
        getWindow().setAttributes(params);
    }

    /**
     * show and dismiss only call through to ProgressDialog, so these overrides change no
     * behaviour.
     */
    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
