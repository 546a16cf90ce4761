/*
 * Loads two bundled typefaces for chart subclasses and creates one NfcHelper per activity in
 * onCreate. The helper runs only while the activity is in the foreground: onResume starts it and
 * onPause stops it. Going back plays a left-in, right-out slide.
 */
package com.evvirio.iot.nfctemp.base;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.utils.NfcHelper;

abstract public class BaseLineChartActivity extends FragmentActivity {
    protected Typeface regularTypeface;
    protected Typeface lightTypeface;
    protected NfcHelper nfcHelper;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regularTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
        // The helper has to exist here, since onResume calls start on it right after onCreate.
        initHelper();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nfcHelper.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        nfcHelper.stop();
    }

    private void initHelper() {
        nfcHelper = new NfcHelper(this);
        nfcHelper.init();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so that this slide replaces the default finish transition.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }
}
