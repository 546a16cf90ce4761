/*
 * Shows a fixed layout whose only wired control is a cancel text view, at three quarters of the
 * screen width. onCreate inflates the layout and binds that view, so setOnCancelClickListener
 * works only after the dialog has been created by show() or create().
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;

public class CancelConfigDialog extends Dialog {

    private TextView cancelView;
    private Context context;

    public CancelConfigDialog(@NonNull Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_only_temp_tips, null);

        // The width is 75% of the screen, truncated by the cast, so 1080 px gives 810 px; the
        // height follows the content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(DeviceInfo.getScreenWidth(context)*0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view, params);

        cancelView = findViewById(R.id.tv_cancel_config);
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }
}
