/*
 * Picks the y value up or down to which a line set's area is filled, using the set's own range,
 * the range of the whole line data and the chart's y limits.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
* Default formatter used to determine the position of the fill line.
*/
public class DefaultFillFormatter implements IFillFormatter {

    @Override
    public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
        float fillMin = 0f;

        float chartMaxY = dataProvider.getYChartMax();
        float chartMinY = dataProvider.getYChartMin();

        LineData data = dataProvider.getLineData();

        // When dataSet.getYMax() is positive and dataSet.getYMin() is negative, the fill line is 0.
        if (dataSet.getYMax() > 0 && dataSet.getYMin() < 0) {
            fillMin = 0f;
        } else  {

            float max , min;

            // max is the target for a set whose values are all at or below 0 with some below: 0
            // when any line data rises above 0, otherwise the chart's top. In the same way, a set
            // from 5 to 20 beside another set reaching -3 fills down to 0.
            if(data.getYMax() >0)
                max = 0f;
            else
                max = chartMaxY;
            if(data.getYMin() < 0)
                min = 0f;
            else
                min = chartMinY;

            // Otherwise getYMin() >= 0 picks min, which is chartMinY unless data.getYMin() is negative.
            fillMin = dataSet.getYMin() >= 0 ? min : max;
        }

        return fillMin;
    }
}
