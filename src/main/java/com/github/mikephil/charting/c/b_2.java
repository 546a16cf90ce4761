package com.github.mikephil.charting.c;

import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.e.a.g;

/**
* Default formatter used to determine the position of the fill line.
*/
public class b_2 implements e_2 {

    @Override
    public float a(com.github.mikephil.charting.interfaces.datasets.ILineDataSet dataSet, g dataProvider) {
        float fillMin = 0f;

        float chartMaxY = dataProvider.getYChartMax();
        float chartMinY = dataProvider.getYChartMin();

        LineData data = dataProvider.getLineData();

        // When dataSet.y() is positive and dataSet.x() is negative, the fill line is 0.
        if (dataSet.y() > 0 && dataSet.x() < 0) {
            fillMin = 0f;
        } else  {

            float max , min;

            if(data.f() >0)
                max = 0f;
            else
                max = chartMaxY;
            if(data.e() < 0)
                min = 0f;
            else
                min = chartMinY;

            // Otherwise x() >= 0 picks min, which is chartMinY unless data.e() is negative.
            fillMin = dataSet.x() >= 0 ? min : max;
        }

        return fillMin;
    }
}
