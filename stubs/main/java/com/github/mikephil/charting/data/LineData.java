package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineData (the library is not served by any registry): the data
 * sets of a chart.
 */
public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public LineData(ILineDataSet... dataSets) {
        this(Arrays.asList(dataSets));
    }

    /** getDataSetCount */
    public int d() {
        return dataSets.size();
    }

    /** getDataSetByIndex */
    public ILineDataSet a(int index) {
        return dataSets.get(index);
    }

    /** notifyDataChanged: nothing is cached */
    public void b() {
    }

    /** getDataSets */
    public List<ILineDataSet> i() {
        return dataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) {
            count += set.v();
        }
        return count;
    }

    /** getYMin */
    public float e() {
        float min = Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            min = Math.min(min, set.x());
        }
        return min;
    }

    /** getYMax */
    public float f() {
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            max = Math.max(max, set.y());
        }
        return max;
    }
}
