package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
* Interface that allows custom formatting of values inside the chart before they are
* drawn to the screen.
*/
public interface IValueFormatter {

    /**
     * Called when a value is formatted before being drawn.
     *
     * @param value the value to be formatted
     * @param entry the entry the value belongs to
     * @param dataSetIndex the index of the DataSet the Entry in focus belongs to
     * @param viewPortHandler the chart's view port state
     * @return the formatted label ready for being drawn
     */
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
