/*
 * Builds and shows a two-button modal dialog from the delete layout, sized to three quarters of
 * the screen width, and returns it already showing. Back presses and outside touches do not close
 * it, so only the two buttons do. Each button calls its listener method first and then closes the
 * dialog.
 */
package com.evvirio.iot.nfctemp.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;

public class ConfirmDialogs {
    /**
     * Allows only letters and digits, 6 to 16 characters long, and not all digits or all letters:
     * abc123 matches, 123456 does not.
     */
    private static String passwordPattern = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{6,16}$";
    private static int minLength = 8;

    /**
     * @param msg     dialog message
     * @param confirm confirm button text, layout default when empty
     * @param cancel  cancel button text, layout default when empty
     */
    public static Dialog showConfirmDialog(Context context, String msg, String confirm, String cancel, DialogClickListener dialogClickListener) {
        // Inflated with no parent, so its size comes from the layout params passed to
        // setContentView.
        View view = LayoutInflater.from(context).inflate(R.layout.delete, null);
        final Dialog dialog = new Dialog(context,
                R.style.MyDialogStyle);
        Button confirmButton = view.findViewById(R.id.delete_button1);
        if (!StringUtils.isEmpty(confirm)) {
            confirmButton.setText(confirm);
        }

        Button cancelButton = view.findViewById(R.id.delete_button2);
        if (!StringUtils.isEmpty(cancel)) {
            cancelButton.setText(cancel);
        }

        TextView title = view.findViewById(R.id.title);
        title.setText(msg);

        // 设置按钮关联的对话框宽为屏幕的3/4
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                (int) (DeviceInfo.getScreenWidth(context) * 0.75),
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // On a 1080 px wide screen the dialog is 810 px wide; its height wraps the content.
        dialog.setContentView(view, lp);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the button still closes the dialog.
                if (dialogClickListener != null) {
                    dialogClickListener.onConfirm();
                }
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialogClickListener != null) {
                    dialogClickListener.onCancel();
                }
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }


    public interface DialogClickListener {
        public void onConfirm();

        public void onCancel();
    }
}
