package com.github.mikephil.charting.c;

import com.github.mikephil.charting.e.a.g;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Stand-in for MPAndroidChart's IFillFormatter, under the name the library copy uses (the library
 * is not served by any registry).
 */
public interface e_2 {
    float getFillLinePosition(ILineDataSet dataSet, g dataProvider);
}
