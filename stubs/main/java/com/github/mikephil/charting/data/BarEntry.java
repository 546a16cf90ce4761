package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's BarEntry (the library is not served by any registry), as the
 * bar buffers of the library copy read it: stacked values and their negative sum.
 */
public class BarEntry extends Entry {
    private final float[] values;

    public BarEntry(float x, float[] values) {
        // Y is the sum of the positive values only, while the library's y sums all of them.
        super(x, sum(values, 1));
        this.values = values;
    }

    private static float sum(float[] values, int sign) {
        float sum = 0;
        for (float value : values) {
            sum += value * sign > 0 ? value : 0;
        }
        return sum;
    }

    public float[] getYVals() {
        return values;
    }

    /** As a positive number */
    public float getNegativeSum() {
        return -sum(values, -1);
    }
}
