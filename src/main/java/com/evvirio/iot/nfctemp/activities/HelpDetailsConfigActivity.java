/*
 * Displays the configuration help page. onCreate inflates its fixed layout, binds the shared
 * toolbar, sets the useHelp title and makes this activity the back area's click listener. The
 * views are looked up only after setContentView, because findViewById searches the inflated
 * content.
 */
package com.evvirio.iot.nfctemp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseNfcActivity;

public class HelpDetailsConfigActivity extends BaseNfcActivity implements View.OnClickListener{
    private TextView titleView;
    private RelativeLayout backLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_help_config);
        this.backLayout = findViewById(R.id.tool_bar_ll_back);
        this.titleView = findViewById(R.id.tool_bar_tv_title);
        titleView.setText(getResources().getString(R.string.useHelp));
        backLayout.setOnClickListener(this);
    }



    @Override
    public void onClick(View v) {
        // Only the back area is wired, so any other id is ignored.
        switch (v.getId()) {
            case R.id.tool_bar_ll_back:
                finish();
                break;
        }
    }
}
