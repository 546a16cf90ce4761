package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart's LineDataSet (the library is not served by any registry): the
 * entries, in x order, and how their line is drawn. Circles, values and highlight lines are
 * never drawn, so their settings are not kept.
 */
public class LineDataSet implements ILineDataSet {
    private List<Entry> entries;
    private String label;
    private int color = Color.rgb(140, 234, 255);
    private float lineWidth = 1f;
    private DashPathEffect dash;
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    /** setValues */
    public void a(List<Entry> entries) {
        this.entries = entries;
    }

    @Override
    public int v() {
        return entries.size();
    }

    @Override
    public Entry d(int index) {
        return entries.get(index);
    }

    @Override
    public float x() {
        float min = Float.MAX_VALUE;
        for (Entry e : entries) {
            min = Math.min(min, e.getY());
        }
        return min;
    }

    @Override
    public float y() {
        float max = -Float.MAX_VALUE;
        for (Entry e : entries) {
            max = Math.max(max, e.getY());
        }
        return max;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    /** setColor */
    public void f(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    /** setLineWidth, in dp */
    public void f(float width) {
        lineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    /** enableDashedLine */
    public void a(float lineLength, float spaceLength, float phase) {
        dash = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    @Override
    public DashPathEffect getDashPathEffect() {
        return dash;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        axisDependency = dependency;
    }

    @Override
    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    /** setDrawValues */
    public void a(boolean enabled) {
    }

    /** setDrawCircles */
    public void b(boolean enabled) {
    }

    /** setCircleColor */
    public void b(int color) {
    }

    /** setCircleRadius */
    public void e(float radius) {
    }

    /** setDrawHighlightIndicators */
    public void d(boolean enabled) {
    }

    /** setValueTextSize */
    public void a(float size) {
    }

    /** setFormLineWidth: the legend line takes the data line's width */
    public void c(float width) {
    }

    /** setFormLineDashEffect: the legend line is drawn solid */
    public void a(DashPathEffect effect) {
    }

    /** setFormSize: the legend line is as long as the legend text is high */
    public void b(float size) {
    }

    /** enableDashedHighlightLine */
    public void b(float lineLength, float spaceLength, float phase) {
    }

    /** a drawing flag of the library's that no screen turns on */
    public void e(boolean enabled) {
    }
}
