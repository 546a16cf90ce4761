/*
 * Scans a barcode or QR code with the camera and returns its text to the calling activity under
 * the key "KEY_BARCODE_SCAN_RESULT". The scanner view is made in code and added to the layout's
 * content frame. onResume registers this activity as the result handler and starts the camera, and
 * onPause stops it. A non-empty scan sets an OK result and finishes. An empty one shows a toast
 * and finishes without setting a result. The toolbar back button closes the screen.
 */
package com.evvirio.iot.nfctemp.activities.barcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseNfcActivity;
import com.google.zxing.Result;

public class BarcodeScannerActivity extends BaseNfcActivity implements View.OnClickListener,
        ZXingScannerView.ResultHandler{

    private RelativeLayout backLayout;
    private TextView titleView;
    private ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_simple_scanner);
        initViews();
        ViewGroup contentFrame = findViewById(R.id.content_frame);
        // The scanner view is created here rather than in the layout, so it must be added to the
        // frame before onResume starts the camera.
        scannerView = new ZXingScannerView(this);
        // Add the scanner view to the content frame
        contentFrame.addView(scannerView);
    }

    private void initViews(){
        backLayout = findViewById(R.id.tool_bar_ll_back);
        titleView = findViewById(R.id.tool_bar_tv_title);
        backLayout.setOnClickListener(this);
        titleView.setText(getResources().getString(R.string.scanIt));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; a denial just shows a toast and does not retry the
        // camera.
        switch (requestCode) {
            case 1:
                if (grantResults == null || grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Please grant camera permission to use the QR Scanner", Toast.LENGTH_SHORT).show();
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register ourselves as a handler for scan results.
        scannerView.setResultHandler(this);
        // Start camera on resume
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop camera on pause
        scannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        finishWithResult(rawResult.getText());
    }

    protected void finishWithResult(String result) {
        // For an empty scan no result is set, so the caller receives the default cancelled result.
        if (result.equals("")) {
            Toast.makeText(this, R.string.scan_failed, Toast.LENGTH_SHORT).show();
        } else {
            Intent returnObj = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("KEY_BARCODE_SCAN_RESULT", result);
            returnObj.putExtras(bundle);
            setResult(Activity.RESULT_OK, returnObj);
        }

        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the toolbar back layout registers this listener, so any click here closes the
        // scanner.
        finish();
    }
}
