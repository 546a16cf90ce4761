/*
 * Adds unit captions to a LineChart: "(℃)" near the top left and "(%RH)" near the top right, the
 * latter only while the right axis is enabled. initMetrics fixes the paints, measured text bounds
 * and shared baseline at construction; onLayout supplies the right-hand x, which needs the view
 * width; onDraw paints both after the chart.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.github.mikephil.charting.utils.Utils;

/**
 * 温湿度线形图
 */
public class ThLineChart extends LineChart {

    /**
     * Pixel values converted from dp in initMetrics: topOffset 29, padding 10, rightMargin 12.
     */
    float topOffset;
    float padding;
    float celsiusX;
    float celsiusY;
    float humidityX;
    float humidityY;
    float rightMargin;

    private Paint labelPaint = new Paint();

    final String celsiusLabel = "(℃)";
    Rect celsiusBounds = new Rect();

    private Paint humidityPaint = new Paint();
    final String humidityLabel = "(%RH)";
    Rect humidityBounds = new Rect();

    public ThLineChart(Context context) {
        super(context);
        initMetrics();
    }

    public ThLineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMetrics();
    }

    public ThLineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMetrics();
    }

    /**
     * Runs after super(...) returns, once the field initializers above have run; each label is
     * measured with its own paint, so placement follows the 10 dp text size.
     */
    protected void initMetrics() {
        topOffset = Utils.convertDpToPixel(29);
        rightMargin = Utils.convertDpToPixel(12);
        padding = Utils.convertDpToPixel(10);

        labelPaint.setStrokeWidth(3.0f);
        labelPaint.setTextSize(Utils.convertDpToPixel(10));
        labelPaint.setColor(Color.BLACK);

        //左对齐
        labelPaint.setTextAlign(Paint.Align.LEFT);

        //celciusLabel
        labelPaint.getTextBounds(celsiusLabel, 0, celsiusLabel.length(), celsiusBounds);
        celsiusX = padding / 2;
        // Text bounds are relative to the baseline, so top is negative. With top -20, bottom 5 and
        // topOffset 80 the baseline is 80 - 5 - 25 = 50, which puts the text's bottom edge (55)
        // one text height above topOffset.
        celsiusY = topOffset  - celsiusBounds.bottom + (celsiusBounds.top - celsiusBounds.bottom);

        humidityPaint.setStrokeWidth(3.0f);
        humidityPaint.setTextSize(Utils.convertDpToPixel(10));
        humidityPaint.setColor(Color.BLACK);

        humidityPaint.setTextAlign(Paint.Align.LEFT);
        //humidityLabel
        humidityPaint.getTextBounds(humidityLabel, 0, humidityLabel.length(), humidityBounds);

        // Both captions share one baseline.
        humidityY = celsiusY;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Right-aligns the caption by its measured width: view width 1080, label width 60 and
        // rightMargin 36 give 984. Recomputed on every layout, so it follows size changes.
        humidityX = getWidth() - (humidityBounds.right - humidityBounds.left) - rightMargin;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Captions are drawn after the chart so they sit on top of it.
        super.onDraw(canvas);

        canvas.drawText(celsiusLabel, celsiusX, celsiusY, labelPaint);

        // The humidity label is drawn only when the right axis is enabled.
        if(mAxisRight.isEnabled()) {
            canvas.drawText(humidityLabel, humidityX, humidityY, humidityPaint);
        }
    }
}
