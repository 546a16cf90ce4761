/*
 * Wraps a plain Dialog that shows either a success or a failure set of title, tip and button
 * texts. The constructor builds and lays out the dialog at once, so the click listener and either
 * show method can be used straight after construction. showSuccess and showFailure rewrite all
 * three texts before showing, so one instance can switch between outcomes; dismissDialog closes
 * it.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;

public class ConfigSuccessDialog {

    private Dialog dialog;
    private Context context;
    private TextView knowButton;
    private TextView titleText;
    private TextView tipsText;


    public ConfigSuccessDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.MyDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_config_success, null);

        // This is 75% of the screen width, truncated, with the content's height; on a 720 px wide
        // screen that is 540 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(DeviceInfo.getScreenWidth(context)*0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(view,params);

        knowButton = view.findViewById(R.id.tvDialogKnow);
        titleText = view.findViewById(R.id.tvConfigSucceedTitle);
        tipsText = view.findViewById(R.id.tvSettingConfigTips);
    }

    public void setDialogOnClickListener(View.OnClickListener listener) {
        knowButton.setOnClickListener(listener);
    }

    public void showSuccess() {
        titleText.setText(context.getString(R.string.successConfig));
        tipsText.setText(context.getString(R.string.successTips));
        knowButton.setText(context.getString(R.string.IKnow));

        // The isShowing check stops a second call from reshowing an open dialog, but the new texts
        // still appear because they were set on the live views.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void showFailure() {
        titleText.setText(context.getString(R.string.configFailedTitle));
        tipsText.setText(context.getString(R.string.configFailedTips));
        knowButton.setText(context.getString(R.string.tryAgain));

        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Unlike showSuccess and showFailure, this shows the dialog without changing the texts or
     * checking isShowing.
     */
    public void showDialog() throws Exception{

        if (dialog != null){
            dialog.show();
        }
    }

    public void dismissDialog(){
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }


}
