/*
 * Presents a help index with six topic entries, each opening its own detail screen, and a toolbar
 * back area that closes this screen. onCreate inflates the layout. initViews then binds the
 * toolbar and entry views into fields, and setListeners sets the toolbar title and makes this
 * activity the one click listener for all of them. onClick tells the entries apart by view id, so
 * each entry needs a distinct id in the layout and a matching case there.
 */
package com.evvirio.iot.nfctemp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseNfcActivity;

/*
* 使用帮助
*/
public class HelpActivity extends BaseNfcActivity implements View.OnClickListener {
    /**
     * Toolbar title and back area, bound through the same view ids that every detail screen's
     * layout uses.
     */
    private TextView titleView;
    private RelativeLayout backLayout;
    private TextView readDataButton;
    private TextView readDataWifiButton;
    private TextView chartButton;
    private TextView configButton;
    private TextView findExcelButton;
    private TextView hardwareButton;

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_help);
        // initViews must run before setListeners, which dereferences every field initViews fills;
        // reversing them throws a NullPointerException.
        initViews();
        setListeners();
    }

    private void initViews() {
        this.backLayout = findViewById(R.id.tool_bar_ll_back);
        this.titleView = findViewById(R.id.tool_bar_tv_title);
        this.readDataButton = findViewById(R.id.how_read_thdata);
        this.readDataWifiButton = findViewById(R.id.how_read_thdata_wifi);
        this.chartButton = findViewById(R.id.how_thchart);
        this.configButton = findViewById(R.id.how_config);
        this.findExcelButton = findViewById(R.id.how_find_excel);
        this.hardwareButton = findViewById(R.id.how_use_hardware);
    }

    private void setListeners() {
        // The title comes from the useHelp string, the same one each detail screen puts in its
        // toolbar.
        titleView.setText(getResources().getString(R.string.useHelp));
        this.readDataButton.setOnClickListener(this);
        this.chartButton.setOnClickListener(this);
        this.configButton.setOnClickListener(this);
        this.findExcelButton.setOnClickListener(this);
        this.hardwareButton.setOnClickListener(this);
        this.backLayout.setOnClickListener(this);
        this.readDataWifiButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        // An unrecognized id falls to default and does nothing. Each topic case starts its detail
        // screen on top of this one, so finishing that screen returns here.
        switch (v.getId()) {
            case R.id.tool_bar_ll_back:
                finish();
                break;
            case R.id.how_read_thdata:
                intent = new Intent(this, HelpDetailsReadDataActivity.class);
                this.startActivity(intent);
                break;
            case R.id.how_read_thdata_wifi:
                intent = new Intent(this, HelpDetailsReadDataWifiActivity.class);
                this.startActivity(intent);
                break;
            case R.id.how_thchart:
                intent = new Intent(this, HelpDetailsTHChartActivity.class);
                this.startActivity(intent);
                break;
            case R.id.how_config:
                intent = new Intent(this, HelpDetailsConfigActivity.class);
                this.startActivity(intent);
                break;
            case R.id.how_find_excel:
                intent = new Intent(this, HelpDetailsFindExcelActivity.class);
                this.startActivity(intent);
                break;
            case R.id.how_use_hardware:
                intent = new Intent(this, HelpDetailsHardwareActivity.class);
                this.startActivity(intent);
                break;
            default:
                break;
        }
    }
}
