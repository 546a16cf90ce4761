/*
 * Displays the help page on reading data over Wi-Fi. Unlike the other help screens, it extends
 * AppCompatActivity directly rather than BaseNfcActivity. onCreate inflates a fixed layout, then
 * binds the toolbar, sets the useHelp title and listens for the back area.
 */
package com.evvirio.iot.nfctemp.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;

/*
    读取数据
 */

public class HelpDetailsReadDataWifiActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView titleView;
    private RelativeLayout backLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_details_read_data_wifi);
        this.backLayout = findViewById(R.id.tool_bar_ll_back);
        this.titleView = findViewById(R.id.tool_bar_tv_title);
        titleView.setText(getResources().getString(R.string.useHelp));
        backLayout.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Only the back area is registered, so only its id finishes the screen.
        switch (v.getId()) {
            case R.id.tool_bar_ll_back:
                finish();
                break;
        }
    }
}
