/*
 * Collects an upload address and a user name, prefilled from the "data" preferences file or from
 * CurApplication defaults, and passes them to the UploadCallback when both are filled in. The
 * commit button validates the fields, calls back and then saves the current text of both fields,
 * but leaves the dialog open; cancel reports onCancel and closes it. The callback from the
 * constructor is used without a null check.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;

public class UploadDialog extends Dialog {

    private EditText addressInput;
    private EditText nameInput;
    private Button commitButton;
    private Button cancelButton;
    private Context context;
    private UploadCallback callback;
    private SharedPreferences preferences;
    private String savedAddress;
    private String savedName;

    public UploadDialog(@NonNull Context context, @StyleRes int themeResId, UploadCallback commitOnclick) {
        super(context, themeResId);
        this.context = context;
        this.callback = commitOnclick;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.upload_dialog_tip, null);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (DeviceInfo.getScreenWidth(context) * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(view, params);


        addressInput = view.findViewById(R.id.upload_address);
        nameInput = view.findViewById(R.id.upload_username);
        commitButton = view.findViewById(R.id.upload_commit);
        cancelButton = view.findViewById(R.id.upload_cancel);
        preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The defaults apply only while a key has never been saved; once saved, even an empty
        // string is read back as it is.
        savedAddress = preferences.getString("address", CurApplication.humidityUploadUrl);
        savedName = preferences.getString("name", CurApplication.DEFAULT_UPLOAD_NAME);
        addressInput.setText(savedAddress);
        nameInput.setText(savedName);

        commitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order, so with both fields empty only the address toast
                // appears; the callback receives the raw text of each field.
                if (TextUtils.isEmpty(addressInput.getText())) {
                    Toast.makeText(context, R.string.upload_commit_hit, Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(nameInput.getText())) {
                    Toast.makeText(context, R.string.upload_username, Toast.LENGTH_SHORT).show();
                } else {
                    callback.onCommit(addressInput.getText().toString(), nameInput.getText().toString());
                }

                // The save runs whatever the checks decided, so text that failed validation is
                // stored too and shown the next time the dialog is created. commit() writes
                // synchronously on the UI thread.
                SharedPreferences.Editor e = preferences.edit();
                e.putString("address", addressInput.getText().toString());
                e.putString("name", nameInput.getText().toString());
                e.commit();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback is told first, and then the dialog closes.
                callback.onCancel();
                UploadDialog.this.dismiss();
            }
        });
    }


    public interface UploadCallback {
        // 点击确定
        public void onCommit(String address, String name);

        // 点击取消
        public void onCancel();
    }


}
