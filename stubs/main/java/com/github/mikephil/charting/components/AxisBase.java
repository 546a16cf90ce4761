/*
 * Stores an axis's drawing flags, limit lines, label count, formatter and range, which LineChart
 * fills through calculate().
 */
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart's AxisBase (the library is not served by any registry): grid,
 * label and limit-line settings and the axis range, a set one or else the data's.
 */
public abstract class AxisBase extends ComponentBase {
    private DashPathEffect gridDash;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private boolean drawLabels = true;
    private boolean limitLinesBehindData;
    private final List<LimitLine> limitLines = new ArrayList<>();
    private Float customMinimum;
    private Float customMaximum;
    private float minimum;
    private float maximum = 1f;
    private int labelCount = 6;
    private IAxisValueFormatter valueFormatter;

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        gridDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDash;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** Labels fall on the label count's steps anyway */
    public void setGranularityEnabled(boolean enabled) {
    }

    public void setDrawLimitLinesBehindData(boolean enabled) {
        limitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return limitLinesBehindData;
    }

    public void addLimitLine(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    public void removeAllLimitLines() {
        limitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }

    public void setAxisMinimum(float min) {
        customMinimum = min;
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        customMaximum = max;
        maximum = max;
    }

    public float getAxisMinimum() {
        return minimum;
    }

    public float getAxisMaximum() {
        return maximum;
    }

    /**
     * Takes the data's range where no minimum or maximum was set, with a tenth of it as margin.
     */
    public void calculate(float dataMin, float dataMax) {
        // Unlike the library, which pads by 10% of the data range (or by 1 only when that range is
        // zero), the margin here is never under one unit.
        float margin = Math.max((dataMax - dataMin) * 0.1f, 1f);
        minimum = customMinimum != null ? customMinimum : dataMin - margin;
        maximum = customMaximum != null ? customMaximum : dataMax + margin;
    }

    public void setLabelCount(int count) {
        labelCount = count;
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    /**
     * The value as its formatter gives it, or as a number with at most one decimal.
     */
    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        // The library's default formatter takes its decimals from the label spacing.
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }
}
