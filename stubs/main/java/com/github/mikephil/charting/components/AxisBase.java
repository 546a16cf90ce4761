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

    /** enableGridDashedLine */
    public void a(float lineLength, float spaceLength, float phase) {
        gridDash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDash;
    }

    /** setDrawGridLines */
    public void a(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    /** setDrawAxisLine */
    public void b(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    /** setDrawLabels */
    public void c(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** setGranularityEnabled: labels fall on the label count's steps anyway */
    public void d(boolean enabled) {
    }

    /** setDrawLimitLinesBehindData */
    public void e(boolean enabled) {
        limitLinesBehindData = enabled;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return limitLinesBehindData;
    }

    /** addLimitLine */
    public void a(LimitLine limitLine) {
        limitLines.add(limitLine);
    }

    /** removeAllLimitLines */
    public void m() {
        limitLines.clear();
    }

    /** getLimitLines */
    public List<LimitLine> n() {
        return limitLines;
    }

    /** setAxisMinimum */
    public void a(float min) {
        customMinimum = min;
        minimum = min;
    }

    /** setAxisMaximum */
    public void b(float max) {
        customMaximum = max;
        maximum = max;
    }

    /** getAxisMinimum */
    public float u() {
        return minimum;
    }

    /** getAxisMaximum */
    public float t() {
        return maximum;
    }

    /**
     * Takes the data's range where no minimum or maximum was set, with a tenth of it as margin.
     */
    public void calculate(float dataMin, float dataMax) {
        float margin = Math.max((dataMax - dataMin) * 0.1f, 1f);
        minimum = customMinimum != null ? customMinimum : dataMin - margin;
        maximum = customMaximum != null ? customMaximum : dataMax + margin;
    }

    /** setLabelCount */
    public void a(int count) {
        labelCount = count;
    }

    /** getLabelCount */
    public int j() {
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
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }
}
