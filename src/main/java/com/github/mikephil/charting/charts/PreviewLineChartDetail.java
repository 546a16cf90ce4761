/*
 * Draws a small overview chart of a main LineChart, with a translucent block over the part of the
 * data the main chart shows, and keeps the two in step. setPreviewData copies axis settings from
 * the main chart through configureAxes, installs the preview data sets, records the longest set
 * length in maxDataLength and hooks a gesture listener onto the main chart. The requestLayout that
 * follows makes onLayout size the block. Dragging the block updates dragOffset in onTouchEvent,
 * and draw then turns the block's position into an entry index and scrolls the main chart to it. A
 * drag on the main chart goes the other way: onChartTranslate clears followChart and places the
 * block from the chart's lowest visible x.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.SensorData;
import com.evvirio.iot.sdk.util.SdkLog;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class PreviewLineChartDetail extends LineChart {

    /**
     * Left edge of the block in pixels; draw and onChartTranslate both write it, and draw always
     * paints the block here.
     */
    private float windowX;
    /**
     * Block width in pixels, recomputed in each onLayout.
     */
    private int windowWidth;
    /**
     * windowX as it was at ACTION_DOWN, truncated to int; draw adds dragOffset to it.
     */
    private int startX;
    private float touchDownX;
    /**
     * Horizontal distance the finger has moved since ACTION_DOWN; it is kept after the finger
     * lifts.
     */
    private float dragOffset;
    // leftmost position of the preview block
    private float leftOffset;
    /**
     * Largest allowed windowX, set in onLayout from the current windowWidth.
     */
    private float maxWindowX;
    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();
    /**
     * Main chart being previewed; it stays null until setPreviewData runs, and draw skips
     * scrolling while it is null.
     */
    private LineChart sourceChart;
    private int previewCount = 200;//the preview chart datas count
    private int maxDataLength = 200;//the largest entry count among the source data sets
    /**
     * True when the last ACTION_DOWN landed on or near the block; only then do ACTION_MOVE events
     * shift it.
     */
    private boolean dragging = true;
    /**
     * Starts true, so the first draw clamps windowX (0 + 0) to leftOffset and scrolls the main
     * chart to entry 0.
     */
    private boolean followChart = true;
    float leftMargin, rightMargin;
    /**
     * Vertical insets of the block: draw spans it from topOffset down to the height minus
     * bottomOffset.
     */
    private float bottomOffset;
    private float topOffset;

    /**
     * A single instance, installed on whichever chart setPreviewData receives.
     */
    private final OnChartGestureListener gestureListener = new PreviewGestureListener();

    public PreviewLineChartDetail(Context context) {
        super(context);
        initPaints();
    }

    public PreviewLineChartDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public PreviewLineChartDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Called from every constructor, so the paints, margins and disabled gestures are set before
     * any layout or draw.
     */
    private void initPaints() {
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeJoin(Paint.Join.MITER);
        fillPaint.setColor(Color.GREEN);
        fillPaint.setStrokeWidth(3.0F);
        fillPaint.setAlpha(64);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeJoin(Paint.Join.MITER);
        strokePaint.setColor(Color.LTGRAY);
        strokePaint.setStrokeWidth(3.0F);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAlpha(255);

        // Turns off the chart's own touch, scale and pinch handling, so the onTouchEvent override
        // is what moves the block.
        setTouchEnabled(false);
        setScaleEnabled(false);
        setPinchZoom(false);

        leftMargin = Utils.convertDpToPixel(9);
        rightMargin = Utils.convertDpToPixel(9);
        leftOffset = Utils.convertDpToPixel(mMinOffset) + leftMargin;
        bottomOffset = Utils.convertDpToPixel(15);
        topOffset = Utils.convertDpToPixel(42 - 13);
    }

    /**
     * Builds preview sets from the main chart's sets with PreviewDataUtils and installs them. It
     * returns early if the main chart has no data sets. cardSetting supplies the time range and
     * interval for the x labels and decides whether one set or all sets are previewed.
     */
    public void setPreviewData(LineChart lineChart, int previewCount, CardSetting cardSetting){
        List<ILineDataSet> sets = lineChart.getLineData().getDataSets();
        if(sets == null || sets.size()<=0) return;
        Date startTime = cardSetting.getStartTime();
        Date stopTime = cardSetting.getEndTime();
        int interval = cardSetting.getSampleInterval();
        SensorData thValues = cardSetting.getSensorData();
        this.previewCount = previewCount;
        sourceChart = lineChart;
        configureAxes(startTime, interval);

        List<ILineDataSet> previewSets = new ArrayList<ILineDataSet>();
        // One slot per main-chart data set; slots left unfilled stay 0.
        int[] counts = new int[sets.size()];

        if(thValues.isValid()){// only the first data set is previewed
            ILineDataSet set = sets.get(0);
            counts[0] = set.getEntryCount();
            ILineDataSet lineDataSet = PreviewDataUtils.createPreviewDataSet(set, previewCount, startTime, stopTime);
            lineDataSet.setLabel(lineDataSet.getLabel());
            previewSets.add(lineDataSet);
            // With one set previewed, the extra rightMargin used for maxWindowX in onLayout is
            // dropped.
            rightMargin = 0;
        }else {

            for (int i = 0; i < sets.size(); i++) {
                ILineDataSet set = sets.get(i);
                counts[i] = set.getEntryCount();
                ILineDataSet lineDataSet = PreviewDataUtils.createPreviewDataSet(set, previewCount, startTime, stopTime);
                // The first preview set gets an empty label, so its legend entry shows no text.
                if (i == 0) {
                    lineDataSet.setLabel("");
                } else {
                    lineDataSet.setLabel(lineDataSet.getLabel());
                }
                previewSets.add(lineDataSet);
            }
        }

        // After the ascending sort the last slot holds the largest count, and any zero slots
        // cannot exceed it. For counts {300, 1000} this gives maxDataLength 1000.
        Arrays.sort(counts);
        this.maxDataLength = counts[counts.length - 1];

        LineData data = new LineData(previewSets);
        // The main chart shows at most 200 x units at a time; this 200 also matches the default
        // previewCount and the 200 threshold in onLayout.
        sourceChart.setVisibleXRangeMaximum(200);
        sourceChart.setDragDecelerationFrictionCoef(0.5F);
        // Lets drags of the main chart move the preview block; see PreviewGestureListener.onChartTranslate.
        sourceChart.setOnChartGestureListener(gestureListener);
        // setData replaces the preview's content. requestLayout makes onLayout recompute
        // windowWidth and maxWindowX from the new maxDataLength.
        setData(data);
        requestLayout();
        postInvalidate();

    }

    /**
     * Same as the other overload, except the caller supplies ready-made previewSets; the main
     * chart's sets are only counted to find maxDataLength.
     */
    public void setPreviewData(final LineChart lineChart, List<ILineDataSet> previewSets, int previewCount, CardSetting cardSetting){
        List<ILineDataSet> sets = lineChart.getLineData().getDataSets();
        if(sets == null || sets.size()<=0) return;
        Date baseTime = cardSetting.getStartTime();
        int interval = cardSetting.getSampleInterval();
        SensorData thValues = cardSetting.getSensorData();
        this.previewCount = previewCount;
        sourceChart = lineChart;
        configureAxes(baseTime, interval);

        int[] counts = new int[sets.size()];

        // In the valid case only set 0 is counted, so maxDataLength is that set's length, and
        // rightMargin is dropped as in the other overload.
        if(thValues.isValid()){// only the first data set is counted
            ILineDataSet set = sets.get(0);
            counts[0] = set.getEntryCount();
            rightMargin = 0;
        }else {

            for (int i = 0; i < sets.size(); i++) {
                ILineDataSet set = sets.get(i);
                counts[i] = set.getEntryCount();
            }
        }

        Arrays.sort(counts);
        this.maxDataLength = counts[counts.length - 1];

        LineData data = new LineData(previewSets);
        sourceChart.setVisibleXRangeMaximum(200);
        sourceChart.setDragDecelerationFrictionCoef(0.5F);
        sourceChart.setOnChartGestureListener(gestureListener);
        setData(data);
        requestLayout();
        postInvalidate();

    }

    /**
     * Mirrors the main chart's axis ranges, label counts and limit lines onto this chart, so both
     * plot on the same y scale. It also makes the x axis show dates.
     */
    private void configureAxes(final Date startTime, final int interval) {
        if (sourceChart.getAxisLeft().getLimitLines().size() > 0) {
            for (LimitLine limits : sourceChart.getAxisLeft().getLimitLines()) {
                mAxisLeft.addLimitLine(limits);
            }
        }
        mAxisLeft.setAxisMaximum(sourceChart.getAxisLeft().getAxisMaximum());
        mAxisLeft.setAxisMinimum(sourceChart.getAxisLeft().getAxisMinimum());
        mAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        mAxisLeft.enableGridDashedLine(10F, 10F, 0F);
        mAxisLeft.setLabelCount(sourceChart.getAxisLeft().getLabelCount());
        mAxisLeft.setDrawLimitLinesBehindData(true);

        // The right axis is configured and labelled only when the main chart's right axis is
        // enabled.
        mAxisRight.setEnabled(sourceChart.getAxisRight().isEnabled());

        if (mAxisRight.isEnabled()) {

            if (sourceChart.getAxisRight().getLimitLines().size() > 0) {
                for (LimitLine limits : sourceChart.getAxisRight().getLimitLines()) {
                    mAxisRight.addLimitLine(limits);
                }
            }
            mAxisRight.setAxisMaximum(sourceChart.getAxisRight().getAxisMaximum());
            mAxisRight.setAxisMinimum(sourceChart.getAxisRight().getAxisMinimum());
            mAxisRight.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            mAxisRight.enableGridDashedLine(10F, 10F, 0F);
            mAxisRight.setLabelCount(sourceChart.getAxisRight().getLabelCount());
            mAxisRight.setDrawLimitLinesBehindData(true);
            mAxisRight.setDrawGridLines(false);
            mAxisRight.setDrawZeroLine(false);
            mAxisRight.setGranularityEnabled(false);

            this.getAxisRight().setDrawLabels(true);
        } else {
            this.getAxisRight().setDrawLabels(false);
        }
        this.getAxisLeft().setDrawLabels(true);

        XAxis xAxis = getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.enableGridDashedLine(10F, 10F, 0F);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // An x value v labels startTime plus v * interval minutes. With an interval of 10, v 144
        // lands 1440 minutes (one day) after startTime.
        final SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd");
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return mFormat.format(new Date(startTime.getTime() + (long) value*60*1000* interval));
            }
        });

        getLegend().setEnabled(true);
        setDrawBorders(false);
        getDescription().setEnabled(false);

        // Legend sits at the top left, outside the plot, in the main chart's typeface.
        Legend l = getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);

        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setTypeface(sourceChart.getLegend().getTypeface());
        l.setForm(Legend.LegendForm.LINE);


    }

    /**
     * Sizes the block once the view width is known; it must run after setPreviewData to reflect
     * the new maxDataLength.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With fewer than 200 points the block spans the width minus both margins; otherwise it is
        // previewCount/maxDataLength of the width, so previewCount 200, maxDataLength 1000 and
        // width 1080 give 216.
        if (this.maxDataLength < 200) {
            // Taking this branch when maxDataLength is 0 also keeps the division in the other
            // branch from dividing by zero.
            this.windowWidth = (int)(getWidth() - this.leftOffset - Utils.convertDpToPixel(mMinOffset));
        } else {
            this.windowWidth = this.previewCount * getWidth() / this.maxDataLength;
        }

        // maxWindowX is the largest left edge that keeps the block inside the right margins.
        maxWindowX = getWidth() - windowWidth - Utils.convertDpToPixel(mMinOffset) - rightMargin;

        SdkLog.debug("mMaxOffsetX=" + this.maxWindowX + " mPreviewBlockWidth= " + this.windowWidth + " mOriginPointAmount=" + this.maxDataLength);
    }

    /**
     * While followChart is set, recomputes the block position and scrolls the main chart on every
     * draw. Then, in every case, it paints the block at windowX.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // followChart is true while the block follows touch; a main-chart drag clears it.
        if (followChart) {
            // The start position plus the drag distance, then clamped to [leftOffset, maxWindowX].
            windowX = startX + dragOffset;

            // Lower clamp: the block cannot start left of leftOffset.
            if (windowX < leftOffset) {
                windowX = leftOffset;
            }

            int pos;
            if (windowX > maxWindowX) {
                windowX = maxWindowX;
                // At the right limit the main chart is sent to the last entry.
                pos = maxDataLength - 1;
            } else {
                // Maps the position to an entry index: maxDataLength 1000, leftOffset 30, width 1080
                // and windowX 540 give 1000*510/1020 = 500.
                pos = (int) (maxDataLength * (windowX - leftOffset) / (getWidth() - 2 * leftOffset));
            }

            // Skips scrolling when draw runs before setPreviewData has supplied a main chart.
            if (sourceChart != null) {
                // Keeps pos a valid index below maxDataLength.
                if (pos >= maxDataLength) {
                    pos = maxDataLength -1;
                }
                // The entry comes from the longest data set, the one maxDataLength counts.
                ILineDataSet longest = sourceChart.getLineData().getDataSets().get(0);
                for (ILineDataSet set : sourceChart.getLineData().getDataSets()) {
                    longest = set.getEntryCount() > longest.getEntryCount() ? set : longest;
                }
                Entry valEntry = longest.getEntryForIndex(pos);
                // Scrolls the main chart's viewport to the chosen entry's x and y on the left
                // axis.
                sourceChart.moveViewTo(valEntry.getX(), valEntry.getY(), YAxis.AxisDependency.LEFT);
            }
        }

        // Same rectangle twice: the translucent green fill first, then the light grey outline on
        // top.
        canvas.drawRect(windowX, topOffset, windowX + windowWidth, getHeight() - bottomOffset, fillPaint);
        canvas.drawRect(windowX, topOffset, windowX + windowWidth, getHeight() - bottomOffset, strokePaint);
    }

    /**
     * Handles presses and drags on the block; the results are applied by the next draw.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch is disabled in initPaints, so the chart's own handling is not expected to act
        // here.
        super.onTouchEvent(event);
        float touchX = event.getX();

        switch (event.getAction()) {
            // 0 is MotionEvent.ACTION_DOWN.
            case 0:
                // A press counts if it lands within 50 px of either block edge. With windowX 100
                // and windowWidth 216, any x from 51 to 365 starts a drag.
                if (touchX > windowX - 50 && touchX < windowX + windowWidth + 50) {
                    dragging = true;
                    // Setting followChart again hands control back to the preview after a
                    // main-chart drag had cleared it.
                    followChart = true;
                    touchDownX = touchX;
                    startX = (int) windowX;
                } else {
                    dragging = false;
                }
                break;
            // 2 is MotionEvent.ACTION_MOVE; the offset is measured from the press point, not from
            // the previous move.
            case 2:
                if (dragging) {
                    dragOffset = touchX - touchDownX;
                    invalidate();
                }
                break;
        }


        // Returning true for ACTION_DOWN is what makes Android deliver the later ACTION_MOVE
        // events to this view.
        return true;
    }

    /**
     * Only onChartTranslate acts; the other callbacks are empty.
     */
    private class PreviewGestureListener implements OnChartGestureListener {

        @Override
        public void onChartLongPressed(MotionEvent me) {

        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {

        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {
        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
        }

        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

        }

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

        }

        /**
         * On a main-chart drag the block stops following touch and is placed from the main chart's
         * lowest visible x: width * x / maxDataLength, clamped to [leftOffset, maxWindowX].
         */
        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {

            followChart = false;

            // With width 1080, lowest visible x 500 and maxDataLength 1000, this gives 1080 * 500
            // / 1000 = 540, truncated to int before clamping.
            float visibleValX = sourceChart.getLowestVisibleX();
            windowX = (int)(getWidth() * visibleValX / maxDataLength);

            if (windowX < leftOffset) {
                windowX = (int)leftOffset;
            }

            if (windowX > maxWindowX) {
                windowX = maxWindowX;
            }

            invalidate();
        }
    }

}
