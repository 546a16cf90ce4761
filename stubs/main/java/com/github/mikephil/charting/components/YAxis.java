package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's YAxis (the library is not served by any registry): a left or
 * right value axis with its labels outside the chart.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    /**
     * Ignored here, where the library applies the label position.
     */
    public void setPosition(YAxisLabelPosition position) {
    }

    /** No zero line is drawn */
    public void setDrawZeroLine(boolean enabled) {
    }
}
