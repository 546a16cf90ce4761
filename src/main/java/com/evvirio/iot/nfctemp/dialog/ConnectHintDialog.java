/*
 * Shows a full-screen hint whose gif and text depend on the connection type stored in shared
 * preferences, then slides the hint away and closes itself. onCreate inflates the layout, chooses
 * the hint through updateHint and registers a show listener. When the dialog appears, slideOutHint
 * runs 100 ms later, and the end of its animation dismisses the dialog. A tap anywhere on the
 * content or a back press closes it sooner.
 */
package com.evvirio.iot.nfctemp.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.nfctemp.views.MyGifView;

public class ConnectHintDialog extends Dialog {

    private Context context;
    private LinearLayout hintAnimLayout;
    private TextView hintText;
    private MyGifView hintGif;

    public ConnectHintDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_card_close_hint, null);
        // Both sizes are the full screen, so the tap-to-dismiss listener below covers the whole
        // screen.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DeviceInfo.getScreenWidth(context), DeviceInfo.getScreenHeight(context));
        this.setContentView(view, params);

        hintAnimLayout = findViewById(R.id.fragment_discover_ll_hint_anim);
        hintText = findViewById(R.id.fragment_discover_tv_hint);
        hintGif = findViewById(R.id.fragment_discover_rl_hint_gif);

        updateHint();
        setCancelable(true);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ConnectHintDialog.this.dismiss();
            }
        });

        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // new Handler() binds to the looper of the thread calling onShow, so slideOutHint
                // later runs on that same UI thread, a short moment after the dialog becomes
                // visible.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        slideOutHint();
                    }
                }, 100);
            }
        });
    }


    /**
     * 实现连接开卡提示
     */
    private void slideOutHint() {
        LogUtils.log("-------------------connectHintOut------------------------");
        // Android元素移动动画特效
        TranslateAnimation translateAnimation = new TranslateAnimation(hintAnimLayout.getX(), -hintAnimLayout.getWidth(), 0, 0);
        translateAnimation.setDuration(1000);
        // The hint stays still for 3000 ms and then slides for 1000 ms, so the dialog closes about
        // 4 s after the animation is started.
        translateAnimation.setStartOffset(3000);
        hintAnimLayout.startAnimation(translateAnimation);
        // Adding the listener after startAnimation still catches the end, because the animation
        // cannot finish before its 3 s offset has passed.
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ConnectHintDialog.this.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void updateHint() {
        // A stored value matching none of the three branches, such as the -1 returned when nothing
        // was saved and no constant equals it, leaves the layout's own gif and text in place.
        int connectType = getConnectType();
        if (connectType == CurApplication.CONNECT_TYPE_NFC) {
            hintGif.setMovieResource(R.drawable.tips_anim_nfc);
            hintText.setText(R.string.card_close_hint_phone);
        } else if (connectType == CurApplication.CONNECT_TYPE_WIFI) {
            hintGif.setMovieResource(R.drawable.tips_anim_wifi_ble_nfc);
            hintText.setText(R.string.card_close_hint_reader);
        } else if (connectType == CurApplication.CONNECT_TYPE_WIFI_NFC) {
            hintGif.setMovieResource(R.drawable.tips_anim_wifi_ble_nfc);
        }
    }


    /**
     * 获取当前使用设备类型方法
     */
    protected int getConnectType() {
        // The key and the private preferences file share the name "connectType"; -1 is returned
        // when the key is absent.
        SharedPreferences mySharePreferences = context.getSharedPreferences("connectType", Activity.MODE_PRIVATE);
        return mySharePreferences.getInt("connectType", -1);
    }
}
