/*
 * Draws a small overview copy of a source LineChart with a translucent window rectangle over it,
 * and keeps that window and the source chart's visible range in step. setPreviewData installs the
 * data, makes the source show previewCount x-values and registers PreviewGestureListener on it;
 * the requestLayout it issues lets onLayout size the window as previewCount/maxDataLength of the
 * view width. Dragging the window sets followChart, and each draw then maps windowX to a data
 * index and moves the source chart there. Scrolling the source instead clears followChart, and
 * onChartTranslate maps the source's lowest visible x back to windowX.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.evvirio.iot.sdk.util.SdkLog;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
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

public class PreviewLineChartOnly extends LineChart {
    /**
     * Left margin in pixels, converted from mMinOffset; windowX is never below it, and data index
     * 0 maps to it.
     */
    private float leftOffset;
    /**
     * Largest left edge the window may take; set in onLayout and 0 until the first layout.
     */
    private float maxWindowX;
    /**
     * Chart this preview drives and follows; null until setPreviewData accepts data, which draw
     * checks before moving it.
     */
    private LineChart sourceChart;
    /**
     * Finger x at ACTION_DOWN; ACTION_MOVE measures dragOffset from it.
     */
    private float touchDownX;

    /**
     * Captured in onLayout; draw uses viewWidth as the pixel span of the x mapping and viewHeight
     * for the rectangle's bottom.
     */
    private int viewWidth;
    private int viewHeight;//px

    /**
     * Window left edge, truncated to int, when the current drag began; draw adds dragOffset to it.
     */
    private int startX;

    private Paint fillPaint = new Paint();
    private Paint strokePaint = new Paint();

    /**
     * Window width in pixels, previewCount * width / maxDataLength, recomputed on each layout.
     */
    private int windowWidth;
    /**
     * Left edge of the window in preview pixels, written by draw while followChart holds and by
     * onChartTranslate otherwise.
     */
    private float windowX;
    /**
     * Finger travel since ACTION_DOWN; it is kept after the finger lifts, so later draws hold the
     * window where the drag left it.
     */
    private float dragOffset;
    /**
     * Entry count of the longest source data set, the denominator of every pixel/index conversion;
     * 200 until preview data is set.
     */
    private int maxDataLength = 200;

    /**
     * Number of x-values the window spans, also applied as the source chart's visible x range
     * maximum.
     */
    private int previewCount=200;//预览点数

    /**
     * Whether the current gesture began on the window; ACTION_MOVE moves it only then.
     */
    private boolean dragging = true;

    /**
     * True: draw pushes the window position to the source chart. False: the window follows the
     * source instead; onChartTranslate clears it and a touch on the window sets it again.
     */
    private boolean followChart = true;

    /**
     * One instance, registered on each source chart passed to setPreviewData.
     */
    private final OnChartGestureListener gestureListener = new PreviewGestureListener();
    /**
     * The window rectangle is painted only while this is true: once preview data is set.
     */
    private boolean drawWindow=false;

    public PreviewLineChartOnly(Context context) {
        super(context);

        initPaints();
    }

    public PreviewLineChartOnly(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    public PreviewLineChartOnly(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();
    }

    private void initPaints()
    {
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStrokeJoin(Paint.Join.MITER);
        this.fillPaint.setColor(android.graphics.Color.GREEN);
        this.fillPaint.setStrokeWidth(3.0f);
        // Alpha is set after setColor, which would otherwise reset it to the opaque green's 255;
        // 64 leaves the fill about a quarter opaque.
        this.fillPaint.setAlpha(64);
        this.fillPaint.setStyle(Paint.Style.FILL);


        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setStrokeJoin(Paint.Join.MITER);
        this.strokePaint.setColor(android.graphics.Color.LTGRAY);
        this.strokePaint.setStrokeWidth(3.0f);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setAlpha(255);


        // The preview's own pan and zoom are off; onTouchEvent handles the window drag itself.
        setTouchEnabled(false);
        setScaleEnabled(false);
        setPinchZoom(false);

        this.leftOffset = Utils.convertDpToPixel(mMinOffset);
    }

    /**
     * Builds one preview data set per source data set through PreviewDataUtils over
     * startTime..stopTime, styles axes with configureChart and links this view to sourceChart.
     * Nothing changes when the source has no data sets.
     */
    public void setPreviewData(LineChart sourceChart,int previewCount, Date startTime, Date stopTime)
    {
        List<ILineDataSet> lineDataSets = sourceChart.getLineData().getDataSets();

        if(lineDataSets != null && lineDataSets.size() > 0)
        {
            this.previewCount = previewCount;

            
            ArrayList<ILineDataSet> previewLineDataSets =
                    new ArrayList<ILineDataSet>();

            // maxDataLength comes from the source sets' entry counts, not from the preview sets.
            int[] dataLengthArray = new int[lineDataSets.size()];
            for(int i=0; i<lineDataSets.size(); i++)
            {
                dataLengthArray[i] = lineDataSets.get(i).getEntryCount();

                
                long t1 = System.currentTimeMillis();
                ILineDataSet previewLineDataSet =
                        PreviewDataUtils.createPreviewDataSet(lineDataSets.get(i), previewCount, startTime, stopTime);
                long t2 = System.currentTimeMillis();

                SdkLog.debug("生成preview data set的时间=" + (t2 - t1) + "ms");

                previewLineDataSets.add(previewLineDataSet);
            }

            //获得列表中最长的就是原始数据的最长
            Arrays.sort(dataLengthArray);
            // For counts {500, 800, 300}, sorting gives {300, 500, 800} and maxDataLength is 800.
            this.maxDataLength = dataLengthArray[dataLengthArray.length  - 1];

            LineData previewLineData =
                    new LineData(previewLineDataSets);



            this.sourceChart = sourceChart;

            // The source chart shows as many x-values as the window spans.
            this.sourceChart.setVisibleXRangeMaximum(previewCount);
            this.sourceChart.setDragDecelerationFrictionCoef(0.5f);//设置减速度系数

            //设置手势监听
            this.sourceChart.setOnChartGestureListener(this.gestureListener);


            // configureChart reads this.sourceChart, so the assignment above must come first.
            configureChart();

            setData(previewLineData);
            drawWindow = true;

            // requestLayout reruns onLayout, which recomputes windowWidth and maxWindowX from the
            // new previewCount and maxDataLength; postInvalidate schedules the redraw and may be
            // called off the UI thread.
            requestLayout();

            postInvalidate();
        }
    }

    /**
     * Same linking as the other overload, but takes preview data sets the caller has built and
     * styles axes with configureAxes, whose x labels are dates; intervalMinutes is the minutes
     * between consecutive x indexes. maxDataLength still comes from the source's sets.
     */
    public void setPreviewData(LineChart sourceChart, ArrayList<ILineDataSet> previewDataSets,
                               int previewCount, Date startTime, Date stopTime, int intervalMinutes)
    {
        List<ILineDataSet> lineDataSets = sourceChart.getLineData().getDataSets();

        if(lineDataSets != null && lineDataSets.size() > 0)
        {
            this.previewCount = previewCount;

            this.sourceChart = sourceChart;

            // configureAxes reads this.sourceChart, so the assignment above must come first.
            configureAxes(startTime, intervalMinutes);

            int[] dataLengthArray = new int[lineDataSets.size()];
            for(int i=0; i<lineDataSets.size(); i++)
            {
                dataLengthArray[i] = lineDataSets.get(i).getEntryCount();
            }

            //获得列表中最长的就是原始数据的最长
            Arrays.sort(dataLengthArray);
            this.maxDataLength = dataLengthArray[dataLengthArray.length  - 1];

            LineData previewLineData =
                    new LineData(previewDataSets);


            this.sourceChart.setVisibleXRangeMaximum(previewCount);
            this.sourceChart.setDragDecelerationFrictionCoef(0.5f);//设置减速度系数

            //设置手势监听
            this.sourceChart.setOnChartGestureListener(this.gestureListener);


            setData(previewLineData);
            drawWindow = true;

            requestLayout();

            postInvalidate();
        }
    }

    /**
     * Copies the source chart's left-axis limit lines and settings onto mAxisLeft, and turns
     * mAxisRight off.
     */
    private void configureChart() {
        // Appends the source's limit lines to whatever mAxisLeft already holds.
        if(this.sourceChart.getAxisLeft().getLimitLines().size()>0){
            for (LimitLine limit:this.sourceChart.getAxisLeft().getLimitLines()){
                mAxisLeft.addLimitLine(limit);
            }
        }

        // The source's y range is copied once, so the preview's vertical scale matches the source
        // only as of this call.
        mAxisLeft.setAxisMaximum(this.sourceChart.getAxisLeft().getAxisMaximum());
        mAxisLeft.setAxisMinimum(this.sourceChart.getAxisLeft().getAxisMinimum());
        mAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);

        mAxisLeft.enableGridDashedLine(10.0f,10.0f,0.0f);
        mAxisLeft.setLabelCount(11);

        mAxisLeft.setDrawLimitLinesBehindData(true);



        this.mAxisRight.setEnabled(false);

        getAxisLeft().setDrawLabels(true);
        getAxisRight().setDrawLabels(false);
        getXAxis().setDrawLabels(true);

        getXAxis().enableGridDashedLine(10.0f,10.0f,0.0f);
        getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);

        getLegend().setEnabled(true);

        setDrawBorders(false);//边框


        getDescription().setEnabled(false);

        Legend l = getLegend();
        l.setForm(Legend.LegendForm.LINE);
    }

    /**
     * Like configureChart, but mAxisRight mirrors the source's right axis only when it is
     * enabled, and x labels become dates.
     */
    private void configureAxes(final Date startTime, final int interval) {
        if(this.sourceChart.getAxisLeft().getLimitLines().size()>0){
            for (LimitLine limit:this.sourceChart.getAxisLeft().getLimitLines()){
                mAxisLeft.addLimitLine(limit);
            }
        }
        
        mAxisLeft.setAxisMaximum(this.sourceChart.getAxisLeft().getAxisMaximum());
        mAxisLeft.setAxisMinimum(this.sourceChart.getAxisLeft().getAxisMinimum());
        mAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        mAxisLeft.enableGridDashedLine(10.0f,10.0f,0.0f);
        // Label count follows the source here, whereas configureChart fixes it at 11.
        mAxisLeft.setLabelCount(this.sourceChart.getAxisLeft().getLabelCount());
        

        mAxisLeft.setDrawLimitLinesBehindData(true);



        // The right axis copies the source's enabled state; its limit lines, range and label count
        // are copied only when enabled, and its labels are hidden otherwise.
        this.mAxisRight.setEnabled(this.sourceChart.getAxisRight().isEnabled());
        if(mAxisRight.isEnabled())
        {
            if(this.sourceChart.getAxisRight().getLimitLines().size()>0){
                for (LimitLine limit:this.sourceChart.getAxisRight().getLimitLines()){
                    mAxisRight.addLimitLine(limit);
                }
            }
            
            mAxisRight.setAxisMaximum(this.sourceChart.getAxisRight().getAxisMaximum());
            mAxisRight.setAxisMinimum(this.sourceChart.getAxisRight().getAxisMinimum());
            mAxisRight.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            mAxisRight.enableGridDashedLine(10.0f,10.0f,0.0f);
            mAxisRight.setLabelCount(this.sourceChart.getAxisRight().getLabelCount());
            

            mAxisRight.setDrawLimitLinesBehindData(true);

            mAxisRight.setDrawGridLines(true);
            mAxisRight.setDrawZeroLine(false);
            mAxisRight.setGranularityEnabled(false);
            
            getAxisRight().setDrawLabels(true);
        }
        else
        {
            getAxisRight().setDrawLabels(false);
        }

        getAxisLeft().setDrawLabels(true);
        
        // One formatter instance, captured by the x-axis formatter below, using the default locale
        // and time zone.
        final SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd");
        
        XAxis xAxis = getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.enableGridDashedLine(10.0f,10.0f,0.0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        
        // 创建自定义的 ValueFormatter
        IAxisValueFormatter customFormatter = new IAxisValueFormatter() {

            // The (long) cast binds to value before the multiplication, so fractional x is
            // truncated: with interval 30, value 96.7 becomes 96, and 96 * 30 minutes puts the
            // label two days after startTime.
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // value 为数据点序号，按间隔（分钟）换算为日期后格式化
                return mFormat.format(new Date(startTime.getTime() + (long) value* 60 *1000L * interval));
            }
        };

        // 应用自定义的 ValueFormatter
        xAxis.setValueFormatter(customFormatter);
        
        getLegend().setEnabled(true);

        setDrawBorders(false);//边框
        

        getDescription().setEnabled(false);

        Legend l = getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setDrawInside(false);
        // The legend takes the source chart's typeface as read at this call.
        l.setTypeface(this.sourceChart.getLegend().getTypeface());

        l.setForm(Legend.LegendForm.LINE);
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);


        // Integer arithmetic: previewCount 200, width 1000 and maxDataLength 900 give 200000 / 900
        // = 222 px. A maxDataLength below previewCount makes the window wider than the view and
        // maxWindowX negative.
        this.windowWidth = this.previewCount * getWidth() / this.maxDataLength;
        // Subtracting leftOffset too leaves a right-hand margin equal to the left one: width 1000,
        // windowWidth 250 and leftOffset 0 give 750.
        this.maxWindowX = (float)getWidth() - this.windowWidth - this.leftOffset;


        this.viewHeight = getHeight();
        this.viewWidth = getWidth();
    }

    /**
     * Runs on every redraw: while followChart holds it derives windowX from the drag, converts it
     * to a source x index and moves the source chart there, then paints the rectangle.
     */
    @Override
    public void draw(Canvas c) {
        super.draw(c);


        if(this.followChart)
        {
            // Before any touch, startX and dragOffset are both 0, so the first draw clamps windowX
            // to leftOffset and moves the source to x 0.
            this.windowX = (float)this.startX + this.dragOffset;

            if(this.windowX < this.leftOffset)
            {
                this.windowX = this.leftOffset;
            }


            int moveChartXDataPoint = 0;
            // At the right limit the source is sent to maxDataLength itself; below it the index is
            // proportional: windowX 300, leftOffset 0, maxDataLength 800 and viewWidth 1000 give
            // 300 * 800 / 1000 = 240.
            if(this.windowX > this.maxWindowX)
            {
                this.windowX = this.maxWindowX;

                moveChartXDataPoint = this.maxDataLength;
            }
            else {
                //               (preview窗口数据) / (preview视图宽度) = (原图偏移数据)/(原图的视图宽度)
                moveChartXDataPoint = (int) (((this.windowX - this.leftOffset) * this.maxDataLength) / this.viewWidth);
            }

            //设置left x
            if(this.sourceChart != null)
            {
                // Called on every draw while following, even when the window has not moved.
                this.sourceChart.moveViewToX((float)moveChartXDataPoint);
            }
        }

        if(this.drawWindow)
        {
            // The rectangle spans the height less 22 px top and bottom; the outline is drawn over
            // the fill with the same bounds.
            c.drawRect(this.windowX,  22, this.windowX + this.windowWidth, this.viewHeight-22, this.fillPaint);

            c.drawRect(this.windowX,  22, this.windowX + this.windowWidth, this.viewHeight-22, this.strokePaint);
        }
    }

    /**
     * Only ACTION_DOWN and ACTION_MOVE change state; lifting the finger leaves dragOffset and
     * followChart as they are.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // super's result is ignored; returning true keeps the rest of the gesture coming to this
        // view after ACTION_DOWN.
        super.onTouchEvent(event);

        float touchX = event.getX();

        switch (event.getAction()) {


            // A down counts as on the window within 50 px either side: with windowX 300 and
            // windowWidth 250, any x strictly between 250 and 600.
            case MotionEvent.ACTION_DOWN:

                //前后加了一些范围
                if((touchX > this.windowX - 50 && touchX < this.windowX + this.windowWidth + 50))
                {
                    this.dragging = true;

                    //触摸按下，要求跟随偏移
                    this.followChart = true;

                    // Moves are measured from here and added to startX, so the window travels
                    // exactly as far as the finger.
                    this.touchDownX = touchX;
                    this.dragOffset = 0;

                    //记住按下时的window位置
                    this.startX = (int)this.windowX;
                }
                else
                {
                    // Moves after a down outside the window are ignored; followChart is left
                    // unchanged.
                    this.dragging = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(this.dragging) {

                    this.dragOffset = touchX - this.touchDownX;
                    // The redraw lets draw recompute windowX and move the source chart.
                    invalidate();
                }
                break;

        }


        return true;
    }

    /**
     * Registered on the source chart; only onChartTranslate acts, and the other callbacks are
     * empty.
     */
    private class PreviewGestureListener implements OnChartGestureListener
    {

        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

        }

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

        }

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
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {

        }

        /**
         * Reverses the mapping in draw: the window is placed from the source's viewport, and
         * clearing followChart keeps draw from pushing the source back to the old window position.
         */
        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {
            //图表被手动滚动，则停止跟随
            PreviewLineChartOnly.this.followChart = false;

            //计算出当前窗口位置
            float lowestVisibleX = PreviewLineChartOnly.this.sourceChart.getLowestVisibleX();//获取最小 X 轴可见值
            // getWidth() here is the preview's width, past the left offset as draw() maps it. With
            // width 1000, offset 0, lowestVisibleX 400 and maxDataLength 800, windowX is 500.
            PreviewLineChartOnly.this.windowX = PreviewLineChartOnly.this.leftOffset + (int)(getWidth() * lowestVisibleX / PreviewLineChartOnly.this.maxDataLength);

            // Clamped to the same range draw uses, so the window stays inside the view at either
            // end.
            if(PreviewLineChartOnly.this.windowX < PreviewLineChartOnly.this.leftOffset)
            {
                PreviewLineChartOnly.this.windowX = (int)PreviewLineChartOnly.this.leftOffset;
            }

            if(PreviewLineChartOnly.this.windowX > PreviewLineChartOnly.this.maxWindowX)
            {
                PreviewLineChartOnly.this.windowX = PreviewLineChartOnly.this.maxWindowX;
            }

            // With followChart now false, this redraw only repaints the window and leaves the
            // source chart where the user put it.
            invalidate();
        }

    }
}
