package com.github.mikephil.charting.e.b;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's IBarDataSet, under the name the library copy's bar buffers use
 * (the library is not served by any registry).
 */
public interface a_2 {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);
}
