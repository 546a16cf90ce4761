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
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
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

    private float ae;
    private int ab;
    private int ah;
    private float af;
    private float ai;
    // leftmost position of the preview block
    private float ao;
    private float ag;
    private Paint ac = new Paint();
    private Paint ad = new Paint();
    private LineChart am;
    private int aj = 200;//the preview chart datas count
    private int ak = 200;//the largest entry count among the source data sets
    private boolean al = true;
    private boolean an = true;
    float a, aa;
    private float ap;
    private float aq;

    private final OnChartGestureListener ar = new a_2();

    public PreviewLineChartDetail(Context context) {
        super(context);
        c();
    }

    public PreviewLineChartDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        c();
    }

    public PreviewLineChartDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        c();
    }

    /**
     * The translucent fill (alpha 64) and the opaque gray outline are both drawn over the same
     * block rectangle in draw.
     */
    private void c () {
        ac.setAntiAlias(true);
        ac.setStrokeJoin(Paint.Join.MITER);
        ac.setColor(Color.GREEN);
        ac.setStrokeWidth(3.0F);
        ac.setAlpha(64);
        ac.setStyle(Paint.Style.FILL);

        ad.setAntiAlias(true);
        ad.setStrokeJoin(Paint.Join.MITER);
        ad.setColor(Color.LTGRAY);
        ad.setStrokeWidth(3.0F);
        ad.setStyle(Paint.Style.STROKE);
        ad.setAlpha(255);

        // This chart takes no pan or zoom itself; onTouchEvent moves the block instead.
        setTouchEnabled(false);
        setScaleEnabled(false);
        setPinchZoom(false);

        a = Utils.convertDpToPixel(9);
        aa = Utils.convertDpToPixel(9);
        ao = Utils.convertDpToPixel(l) + a;
        ap = Utils.convertDpToPixel(15);
        aq = Utils.convertDpToPixel(42 - 13);
    }

    public void a(LineChart lineChart, int previewCount, CardSetting cardSetting){
        List<ILineDataSet> sets = lineChart.getLineData().getDataSets();
        if(sets == null || sets.size()<=0) return;
        Date startTime = cardSetting.getStartTime();
        Date stopTime = cardSetting.getEndTime();
        int interval = cardSetting.getSampleInterval();
        SensorData thValues = cardSetting.getSensorData();
        this.aj = previewCount;
        am = lineChart;
        a(startTime, interval);

        List<ILineDataSet> previewSets = new ArrayList<ILineDataSet>();
        int[] counts = new int[sets.size()];

        if(thValues.isValid()){// only the first data set is previewed
            ILineDataSet set = sets.get(0);
            counts[0] = set.getEntryCount();
            ILineDataSet lineDataSet = PreviewDataUtils.createPreviewDataSet(set, previewCount, startTime, stopTime);
            lineDataSet.setLabel(lineDataSet.getLabel());
            previewSets.add(lineDataSet);
            // With one set previewed, the extra right margin aa used for ag in onLayout is
            // dropped.
            aa = 0;
        }else {

            for (int i = 0; i < sets.size(); i++) {
                ILineDataSet set = sets.get(i);
                counts[i] = set.getEntryCount();
                ILineDataSet lineDataSet = PreviewDataUtils.createPreviewDataSet(set, previewCount, startTime, stopTime);
                if (i == 0) {
                    lineDataSet.setLabel("");
                } else {
                    lineDataSet.setLabel(lineDataSet.getLabel());
                }
                previewSets.add(lineDataSet);
            }
        }

        // The other slots stay 0 in the single-set branch, so the largest value after sorting is
        // still a real count.
        Arrays.sort(counts);
        this.ak = counts[counts.length - 1];

        com.github.mikephil.charting.data.LineData data = new com.github.mikephil.charting.data.LineData(previewSets);
        // The same 200 is the threshold in onLayout for a near full-width block.
        am.setVisibleXRangeMaximum(200);
        am.setDragDecelerationFrictionCoef(0.5F);
        // Lets drags of the main chart move the preview block; see a_2.b.
        am.setOnChartGestureListener(ar);
        setData(data);
        requestLayout();
        postInvalidate();

    }

    /**
     * Same as above but with prebuilt preview sets; only the counts and axes are recomputed.
     */
    public void a(final LineChart lineChart, List<ILineDataSet> previewSets, int previewCount, CardSetting cardSetting){
        List<ILineDataSet> sets = lineChart.getLineData().getDataSets();
        if(sets == null || sets.size()<=0) return;
        Date baseTime = cardSetting.getStartTime();
        int interval = cardSetting.getSampleInterval();
        SensorData thValues = cardSetting.getSensorData();
        this.aj = previewCount;
        am = lineChart;
        a(baseTime, interval);

        int[] counts = new int[sets.size()];

        if(thValues.isValid()){// only the first data set is counted
            ILineDataSet set = sets.get(0);
            counts[0] = set.getEntryCount();
            aa = 0;
        }else {

            for (int i = 0; i < sets.size(); i++) {
                ILineDataSet set = sets.get(i);
                counts[i] = set.getEntryCount();
            }
        }

        Arrays.sort(counts);
        this.ak = counts[counts.length - 1];

        com.github.mikephil.charting.data.LineData data = new com.github.mikephil.charting.data.LineData(previewSets);
        am.setVisibleXRangeMaximum(200);
        am.setDragDecelerationFrictionCoef(0.5F);
        am.setOnChartGestureListener(ar);
        setData(data);
        requestLayout();
        postInvalidate();

    }

    private void a(final Date startTime, final int interval) {
        // Copies the main chart's left axis limits and range; the right axis is copied only when
        // it is shown there.
        if (am.getAxisLeft().getLimitLines().size() > 0) {
            for (com.github.mikephil.charting.components.LimitLine limits : am.getAxisLeft().getLimitLines()) {
                o.addLimitLine(limits);
            }
        }
        o.setAxisMaximum(am.getAxisLeft().getAxisMaximum());
        o.setAxisMinimum(am.getAxisLeft().getAxisMinimum());
        o.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        o.enableGridDashedLine(10F, 10F, 0F);
        o.setLabelCount(am.getAxisLeft().getLabelCount());
        o.setDrawLimitLinesBehindData(true);

        p.setEnabled(am.getAxisRight().isEnabled());

        if (p.isEnabled()) {

            if (am.getAxisRight().getLimitLines().size() > 0) {
                for (com.github.mikephil.charting.components.LimitLine limits : am.getAxisRight().getLimitLines()) {
                    p.addLimitLine(limits);
                }
            }
            p.setAxisMaximum(am.getAxisRight().getAxisMaximum());
            p.setAxisMinimum(am.getAxisRight().getAxisMinimum());
            p.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            p.enableGridDashedLine(10F, 10F, 0F);
            p.setLabelCount(am.getAxisRight().getLabelCount());
            p.setDrawLimitLinesBehindData(true);
            p.setDrawGridLines(false);
            p.setDrawZeroLine(false);
            p.setGranularityEnabled(false);

            this.getAxisRight().setDrawLabels(true);
        } else {
            this.getAxisRight().setDrawLabels(false);
        }
        this.getAxisLeft().setDrawLabels(true);

        XAxis xAxis = getXAxis();
        xAxis.setDrawLabels(true);
        xAxis.enableGridDashedLine(10F, 10F, 0F);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        final SimpleDateFormat mFormat = new SimpleDateFormat("MM-dd");
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                // Value counts sample intervals in minutes from startTime: value 30 with interval
                // 2 is 60 minutes later.
                return mFormat.format(new Date(startTime.getTime() + (long) value*60*1000* interval));
            }
        });

        getLegend().setEnabled(true);
        setDrawBorders(false);
        getDescription().setEnabled(false);

        Legend l = getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);

        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setTypeface(am.getLegend().getTypeface());
        l.setForm(Legend.LegendForm.LINE);


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // With fewer than 200 points the block spans the width minus both margins; otherwise it is
        // aj/ak of the width, so aj 200, ak 1000 and width 1080 give 216.
        if (this.ak < 200) {
            this.ab = (int)(getWidth() - this.ao - Utils.convertDpToPixel(l));
        } else {
            this.ab = this.aj * getWidth() / this.ak;
        }

        // ag is the largest left edge that keeps the block inside the right margins.
        ag = getWidth() - ab - Utils.convertDpToPixel(l) - aa;

        SdkLog.debug("mMaxOffsetX=" + this.ag + " mPreviewBlockWidth= " + this.ab + " mOriginPointAmount=" + this.ak);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // an is true while the block follows touch; a main-chart drag clears it.
        if (an) {
            // The start position plus the drag distance, then clamped to [ao, ag].
            ae = ah + ai;

            if (ae < ao) {
                ae = ao;
            }

            int pos;
            if (ae > ag) {
                ae = ag;
                pos = ak - 1;
            } else {
                // Maps the position to an entry index: ak 1000, ao 30, width 1080 and ae 540 give
                // 1000*510/1020 = 500.
                pos = (int) (ak * (ae - ao) / (getWidth() - 2 * ao));
            }

            if (am != null) {
                // Keeps pos a valid index below ak.
                if (pos >= ak) {
                    pos = ak -1;
                }
                // The entry comes from the longest data set, the one ak counts.
                ILineDataSet longest = am.getLineData().getDataSets().get(0);
                for (ILineDataSet set : am.getLineData().getDataSets()) {
                    longest = set.getEntryCount() > longest.getEntryCount() ? set : longest;
                }
                Entry valEntry = longest.getEntryForIndex(pos);
                am.moveViewTo(valEntry.getX(), valEntry.getY(), YAxis.AxisDependency.LEFT);
            }
        }

        canvas.drawRect(ae, aq, ae + ab, getHeight() - ap, ac);
        canvas.drawRect(ae, aq, ae + ab, getHeight() - ap, ad);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float p = event.getX();

        switch (event.getAction()) {
            // 0 is MotionEvent.ACTION_DOWN: a press within 50 px of the block grabs it and records
            // the start x and block position.
            case 0:
                if (p > ae - 50 && p < ae + ab + 50) {
                    al = true;
                    an = true;
                    af = p;
                    ah = (int) ae;
                } else {
                    al = false;
                }
                break;
            // 2 is ACTION_MOVE: the drag distance is stored and draw repositions the block.
            case 2:
                if (al) {
                    ai = p - af;
                    invalidate();
                }
                break;
        }


        // Always true so that later move events keep arriving.
        return true;
    }

    private class a_2 implements OnChartGestureListener {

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
         * lowest visible x: width * x / ak, clamped to [ao, ag].
         */
        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {

            an = false;

            float visibleValX = am.getLowestVisibleX();
            ae = (int)(getWidth() * visibleValX / ak);

            if (ae < ao) {
                ae = (int)ao;
            }

            if (ae > ag) {
                ae = ag;
            }

            invalidate();
        }
    }

}
