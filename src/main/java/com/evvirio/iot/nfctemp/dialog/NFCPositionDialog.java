/*
 * Shows an NFCPositionView given a coordinate pair inside a dialog half the screen wide and 55% as
 * tall, and closes on a tap anywhere on its content. The isBack flag chooses between the layout's
 * default look with its tips and a front-face background without them.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.nfctemp.views.NFCPositionView;

public class NFCPositionDialog extends Dialog {

    NFCPositionView positionView;
    private Context context;
    private int posX;
    private int posY;
    private boolean isBack = true;

    public NFCPositionDialog(Context context, int theme, int posX, int posY, boolean isBack) {
        super(context, theme);
        this.context = context;
        this.posX = posX;
        this.posY = posY;
        this.isBack = isBack;
    }

    public NFCPositionDialog(Context context, int posX, int posY, boolean isBack) {
        // This is the same as the full constructor, with MyDialogStyle as the theme.
        this(context, R.style.MyDialogStyle, posX, posY, isBack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_nfc_position, null);

        // On a 1080 × 1920 px screen this gives 540 × 1056 px.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (DeviceInfo.getScreenWidth(context) * 0.5),
                (int) (DeviceInfo.getScreenHeight(context) * 0.55));
        setContentView(view, params);

        positionView = findViewById(R.id.nfc_position_view);
        // The coordinates are passed on as given; this dialog does not scale them to its own size.
        positionView.setPosition(posX, posY);

        // 手机前面提示不同
        if (!isBack) {
            view.findViewById(R.id.nfc_position_tips).setVisibility(View.GONE);
            positionView.setBackgroundResource(R.drawable.img_phone_face);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NFCPositionDialog.this.dismiss();
            }
        });
    }

}
