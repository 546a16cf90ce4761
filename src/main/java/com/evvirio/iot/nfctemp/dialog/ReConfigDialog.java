/*
 * Wraps a non-cancellable Dialog that offers a cover action and a cancel action, and tracks the
 * last DeviceCard it was given and whether the user was already reminded about it. The caller
 * supplies both click listeners and must call dismissDialog itself, because the back key does not
 * close the dialog and no click handler here dismisses it. setCard must run before hasSettings,
 * which reads the stored card.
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
import com.evvirio.iot.sdk.command.DeviceCard;

public class ReConfigDialog {
    private Context context;
    private final Dialog dialog;
    private TextView cancelView;
    private TextView okView;

    private DeviceCard card;
    private boolean isCardChanged;  //卡是否被重新识别
    private boolean reminded = false; // 是否已提示过卡片修改

    public ReConfigDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.MyDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_re_config, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(DeviceInfo.getScreenWidth(context)*0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(view,params);
        dialog.setCancelable(false);

        cancelView = view.findViewById(R.id.dailog_tv_cancel);
        okView = view.findViewById(R.id.dailog_tv_ok);
    }

    public void setOnCoverClickListener(View.OnClickListener listener) {
        okView.setOnClickListener(listener);
    }


    public void setOnCancelClickListener(View.OnClickListener listener) {
        cancelView.setOnClickListener(listener);
    }

    public void showDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }


    public void dismissDialog() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    public void setCard(DeviceCard card) {
        // 首次设置都认为卡片被修改了
        if (this.card == null) {
            isCardChanged = true;
            this.card = card;
            setReminded(false);
            return;
        }
        // Cards are compared with equals on getId. Setting A and then A again gives false and
        // keeps reminded as it was; setting B next gives true and resets reminded to false.
        isCardChanged = !(this.card.getId().equals(card.getId()));

        // 有修改就重置提示状态
        if (isCardChanged) {
            setReminded(false);
        }
        this.card = card;
    }


    /**
     * 卡座是否保存了用户设置
     */
    public boolean hasSettings() {
        // This throws if setCard was never called, since card is still null.
        return card.listSetting().size() != 0;
    }

    public void setReminded(boolean reminded) {
        this.reminded = reminded;
    }

    public boolean isReminded() {
        return reminded;
    }
}
