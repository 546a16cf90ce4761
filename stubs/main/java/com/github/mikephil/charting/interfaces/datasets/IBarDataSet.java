package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Stand-in for MPAndroidChart's IBarDataSet (the library is not served by any registry).
 */
public interface IBarDataSet {
    int getEntryCount();

    BarEntry getEntryForIndex(int index);
}
