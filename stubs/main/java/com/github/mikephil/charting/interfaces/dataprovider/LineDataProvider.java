package com.github.mikephil.charting.e.a;

import com.github.mikephil.charting.data.LineData;

/**
 * Stand-in for MPAndroidChart's LineDataProvider, under the name the library copy's fill
 * formatter uses (the library is not served by any registry).
 */
public interface g {
    float getYChartMax();

    float getYChartMin();

    LineData getLineData();
}
