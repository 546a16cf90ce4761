/*
 * Wraps a plain Dialog that reports an upload result with a title, a message, an icon and an
 * acknowledge control. The constructor builds the layout at 75% of screen width and makes the
 * acknowledge control dismiss the dialog, so callers only choose showSuccess or showFailure. Each
 * of these fills in its views before showing, without checking whether the dialog is already
 * visible.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;

public class UploadResultDialog {

    private TextView titleText;
    private TextView contentText;
    private ImageView iconView;
    private TextView knowText;
    private Dialog dialog;
    private Context context;

    public UploadResultDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.MyDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.upload_success, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (DeviceInfo.getScreenWidth(context) * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(view, params);

        // The dismiss listener is on the view with id dailog_tv_know_ll, not on knowText.
        view.findViewById(R.id.dailog_tv_know_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        knowText = view.findViewById(R.id.dailog_tv_know);
        titleText = view.findViewById(R.id.config_state_title);
        contentText = view.findViewById(R.id.config_state_content);
        iconView = view.findViewById(R.id.config_state_img);
    }

    public void showSuccess() throws Exception {
        // The null checks let any of these views be absent from the layout without breaking the
        // method.
        if (titleText != null) {
            titleText.setText(R.string.upload_success);
        }

        if (contentText != null) {
            contentText.setText(R.string.upload_success_content);
        }

        if (iconView != null) {
            iconView.setImageResource(R.drawable.ic_success);
        }

        if (dialog != null) {
            dialog.show();
        }
    }

    public void showFailure() throws Exception {
        if (titleText != null) {
            titleText.setText(R.string.upload_fail);
        }

        if (contentText != null) {
            contentText.setText(R.string.upload_fail_content);
        }

        if (iconView != null) {
            iconView.setImageResource(R.mipmap.ic_fail);
        }
        // Only the failure path sets the button text; showSuccess leaves knowText as the layout or
        // a previous showFailure left it.
        if (knowText != null) {
            knowText.setText(R.string.confirm);
        }

        if (dialog != null) {
            dialog.show();
        }
    }


}
