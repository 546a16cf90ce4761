/*
 * Base for NFC screens. onCreate keeps the screen on, locks portrait and creates the NfcHelper;
 * onResume starts it and onPause stops it, so tag handling runs only while the activity is
 * visible. Subclasses also get a short toast and the saved connection type.
 */
package com.evvirio.iot.nfctemp.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.evvirio.iot.nfctemp.utils.NfcHelper;

public class BaseNfcActivity extends AppCompatActivity {
    protected NfcHelper nfcHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureWindow();
        // Created in onCreate so that the helper exists before the first onResume calls start.
        initNfcHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcHelper.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only logs; nothing here reads the delivered intent.
        System.out.println("base onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcHelper.stop();
    }

    // 保持屏幕常亮并固定竖屏
    private void configureWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void initNfcHelper() {
        nfcHelper = new NfcHelper(this);
        nfcHelper.init();
    }

    protected void showMessage(String msg) {
        Toast.makeText(BaseNfcActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取连接的设备类型
     */
    protected int getConnectType() {
        SharedPreferences sp = getSharedPreferences("connectType", Context.MODE_PRIVATE);
        // With nothing saved this returns CurApplication.defaultConnectType, 0, which equals
        // CONNECT_TYPE_NFC.
        return sp.getInt("connectType", CurApplication.defaultConnectType);
    }

}
