package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;

public class RoundProgressDialog extends Dialog {

    private Context context;
    private TextView tipText;

    public RoundProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.progress_round, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view, params);
        tipText = findViewById(R.id.progress_round_tip);
    }

    /**
     * If tipText is not yet bound, the dialog is created first, so a tip set before show() is
     * shown as one set after it.
     */
    public void setTips(String tips) {

        if (tipText == null) {
            create();
        }
        tipText.setText(tips);
    }
}
