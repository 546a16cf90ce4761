package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart's ILineDataSet (the library is not served by any registry).
 */
public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getYMin();

    float getYMax();

    void setLabel(String label);

    String getLabel();

    int getColor();

    float getLineWidth();

    DashPathEffect getDashPathEffect();

    YAxis.AxisDependency getAxisDependency();
}
