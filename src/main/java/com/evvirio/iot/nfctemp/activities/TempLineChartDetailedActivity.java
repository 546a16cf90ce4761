/*
 * Shows one card's temperature readings as a zoomable line chart with a preview strip, full
 * screen. onCreate loads the card named in the launch extras, then setupChart styles the chart and
 * axes from the card's first setting. setupChart also starts a worker thread that reads the sensor
 * values and hands them back to the UI thread. There setChartData clamps them into the axis range
 * and builds or replaces the data set, and the preview chart is then filled from the main chart.
 * Two listener objects, created with the activity, handle touch gestures and value selection and
 * mostly log.
 */
package com.evvirio.iot.nfctemp.activities;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseLineChartActivity;
import com.evvirio.iot.nfctemp.utils.DateUtils;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.nfctemp.views.TempMarkerView;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.SensorData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PreviewLineChartDetail;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TempLineChartDetailedActivity extends BaseLineChartActivity {

    private LineChart chart;
    private PreviewLineChartDetail previewChart;
    /**
     * Set from the launch extras by loadCard; stays null when the activity was started without
     * extras.
     */
    private String cardId;
    private DeviceCard card;
    /**
     * Both dates come from the first card setting in setupChart and only appear in the data set
     * label built by setChartData.
     */
    private Date startDate;
    private Date endDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar so the chart can use the whole screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_linechart1);

        // The card must be loaded first, because setupChart and the reading count below both read
        // it.
        card = loadCard();
        setupChart(card);
        //给出提示无数据
        // A missing card or setting counts as no readings, as setupChart treats it.
        int tempAmount = card == null || card.listSetting() == null || card.listSetting().isEmpty()
                ? 0 : card.listSetting().get(0).getSensorData().getSize();
        // With readings present, the "loading" text covers the gap until the worker thread has set
        // the data; with none, the chart shows the no-data tips for good.
        if (tempAmount > 0) {
            chart.setNoDataText(getString(R.string.loadingChartData));
            previewChart.setNoDataText(getString(R.string.loadingChartData));
        } else {
            chart.setNoDataText(getString(R.string.noChartDataTips));
            previewChart.setNoDataText(getString(R.string.noChartDataTips));
        }
    }

    /**
     * Sets up the chart, marker and axes, then reads the data off the UI thread and sets it on it. If there is no
     * card, or the card has no settings, only a log line is written and the chart stays empty.
     */
    void setupChart(final DeviceCard card){
        //chart的点击事件
        chart = findViewById(R.id.chart1);
        previewChart = findViewById(R.id.previewLineChart);
        chart.setOnChartGestureListener(gestureListener);
        chart.setOnChartValueSelectedListener(valueSelectedListener);
        chart.setDrawGridBackground(false);
        //去掉右下角描述文字
        chart.getDescription().setEnabled(false);
        //触摸，缩放，等使能
        chart.setTouchEnabled(true);
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(true);
        // The marker gets the card even when it is null, because the marker is built before the
        // null check below.
        TempMarkerView tempMarkerView = new TempMarkerView(this, R.layout.custom_marker_view, card);
        tempMarkerView.setChartView(chart);
        chart.setMarker(tempMarkerView);
        if (card == null) {
            LogUtils.log("卡片不存在");
        } else {
            final List<CardSetting> listSetting = card.listSetting();
            if (listSetting != null && listSetting.size() > 0) {
                // Only the first setting is charted; any further settings in the list are ignored.
                final CardSetting setting = listSetting.get(0);
                startDate = setting.getStartTime();
                endDate = setting.getEndTime();
                XAxis xAxis = chart.getXAxis();
                xAxis.enableGridDashedLine(10f, 10f, 0f);
                //将x轴坐标放到底部
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
                // Each limit line's label is the warning text followed by the limit value, so a
                // limit of 8.0 reads as that text plus " 8.0°C".
                float max = setting.getLowLimit();
                LimitLine maxTempLimitLine = new LimitLine(max, getResources().getString(R.string.upWarningCap) + " " + max + "°C");
                maxTempLimitLine.setLineWidth(1f);
                maxTempLimitLine.enableDashedLine(10f, 5f, 0f);
                maxTempLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                maxTempLimitLine.setTextSize(10f);
                maxTempLimitLine.setTextColor(Color.RED);
                maxTempLimitLine.setTypeface(tf);
                float min = setting.getHighLimit();
                LimitLine minTempLimitLine = new LimitLine(min, getResources().getString(R.string.lowWarningCap) + " " + min + "°C");
                minTempLimitLine.setLineWidth(1f);
                minTempLimitLine.enableDashedLine(10f, 5f, 0f);
                minTempLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                minTempLimitLine.setTextSize(10f);
                minTempLimitLine.setTextColor(Color.RED);
                minTempLimitLine.setTypeface(tf);
                //画限制线
                YAxis leftAxis = chart.getAxisLeft();
                leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
                // Clears old limit lines first, so calling setupChart again does not stack
                // duplicate lines on the axis.
                leftAxis.removeAllLimitLines();
                leftAxis.addLimitLine(maxTempLimitLine);
                leftAxis.addLimitLine(minTempLimitLine);
                // The fixed -30 to 80 range matches the clamping in setChartData, so every plotted
                // point stays inside the visible axis.
                leftAxis.setAxisMaximum(80f);
                leftAxis.setAxisMinimum(-30f);
                leftAxis.setLabelCount(11);
                leftAxis.enableGridDashedLine(10f, 10f, 0f);
                leftAxis.setDrawZeroLine(false);
                leftAxis.setDrawLimitLinesBehindData(true);
                YAxis rightAxis = chart.getAxisRight();
                rightAxis.setEnabled(false);
                //开启线程读取温度数据
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        SensorData sensorData = setting.getSensorData();
                        final float[] values = sensorData.getValues();
                        int valueNums = values.length;
                        System.out.println("温度数据长度：" + valueNums);
                        // The data is set on the UI thread, before the preview reads the chart.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setChartData(values);
                                previewChart.setPreviewData(chart, 200, setting);
                            }
                        });
                    }
                }.start();
                // The animation starts right away, usually before the worker thread has delivered
                // any data.
                chart.animateX(2500);
                //图例
                Legend l = chart.getLegend();
                //线形图例标示
                l.setForm(Legend.LegendForm.LINE);
            } else {
                LogUtils.log("温湿度设置不存在");
            }
        }
    }

    private DeviceCard loadCard(){
        Bundle bundle = this.getIntent().getExtras();
        DeviceCard msCard = null;
        if(bundle != null) {
            cardId = bundle.getString("KEY_CARD_ITEM_CLICK");
            msCard = DeviceHub.getManager().findCard(cardId);
            if(msCard == null){
                LogUtils.log("传过来的Card不存在");
            }
        }
        return msCard;
    }

    /**
     * Turns raw readings into chart entries, using each reading's index as its x value. It
     * replaces the values of an existing first data set, or builds a styled new set when the chart
     * has none. A null array gives an empty entry list.
     */
    private void setChartData(float[] values){
        ArrayList<Entry> entries = new ArrayList<Entry>();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                float temp;
                // Clamps each reading into the axis range: -35 becomes -29, 95 becomes 80, and 25
                // stays 25.
                if (-30f < values[i] && values[i] <= 80f) {
                    temp = values[i];
                } else if (values[i] <= -30f) {
                    temp = -29f;
                } else if (values[i] > 80f) {
                    temp = 80f;
                } else {
                    temp = values[i];
                }
                //先进行数据筛选，在传入ChartView
                Entry entry = new Entry(i, temp);
                entries.add(entry);
            }
        }
//        切换数据
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            //获得chart当中的数据
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            //之前有数据则进行替代
            set1.setValues(entries);
            set1.setDrawValues(false);
            set1.setDrawFilled(false);
            //刷新
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // The legend label joins the line name with the start and stop times of the setting,
            // formatted as "yyyy-MM-dd HH:mm".
            LineDataSet set1 = new LineDataSet(entries, getResources().getString(R.string.tempLine) + " " + getResources().getString(R.string.start) + " "
                    + DateUtils.format(startDate, "yyyy-MM-dd HH:mm") + " " + getResources().getString(R.string.stop) + " "
                    + DateUtils.format(endDate, "yyyy-MM-dd HH:mm"));
            //设置数据集样式
            set1.setDrawCircles(false);
            int color = getResources().getColor(R.color.tempLineColor);
            set1.enableDashedLine(10f, 5f, 0f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setCircleColor(color);
            set1.setColor(color);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawHighlightIndicators(false);
            set1.setValueTextSize(9f);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0));
            set1.setFormSize(15f);
            set1.setDrawValues(false);
            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            //添加数据集，并生成数据
            dataSets.add(set1); // add the datasets
            //填充数据
            LineData data = new LineData(dataSets);
            //设置chart的数据
            chart.setData(data);
        }
    }

    /**
     * Gesture callbacks for the main chart; all of them only log, except the end handler.
     */
    class ChartGestureListener implements OnChartGestureListener {

        @Override
        public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            Log.i("Gesture", "START, x: " + me.getX() + ", y: " + me.getY());
        }

        @Override
        public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
            Log.i("Gesture", "END, lastGesture: " + lastPerformedGesture);
            // un-highlight values after the gesture is finished and no single-tap
            if(lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP)
                chart.highlightValues((Highlight[]) null);
        }

        @Override
        public void onChartLongPressed(MotionEvent me) {
            Log.i("LongPress", "Chart longpressed.");
        }

        @Override
        public void onChartDoubleTapped(MotionEvent me) {
            Log.i("DoubleTap", "Chart double-tapped.");
        }

        @Override
        public void onChartSingleTapped(MotionEvent me) {
            Log.i("SingleTap", "Chart single-tapped.");
        }

        @Override
        public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
            Log.i("Fling", "Chart flinged. VeloX: " + velocityX + ", VeloY: " + velocityY);
        }

        @Override
        public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
            Log.i("Scale / Zoom", "ScaleX: " + scaleX + ", ScaleY: " + scaleY);
        }

        @Override
        public void onChartTranslate(MotionEvent me, float dX, float dY) {
            Log.i("Translate / Move", "dX: " + dX + ", dY: " + dY);
        }
    }

    /**
     * Selection callbacks that log the chosen entry and the visible and total axis bounds, for
     * diagnosis only.
     */
    class ChartValueSelectedListener implements OnChartValueSelectedListener {
        @Override
        public void onValueSelected(Entry e, Highlight h1) {
            Log.i("Entry selected", e.toString());
            Log.i("LOWHIGH", "low: " + chart.getLowestVisibleX() + ", high: " + chart.getHighestVisibleX());
            Log.i("MIN MAX", "xmin: " + chart.getXChartMin() + ", xmax: " + chart.getXChartMax()
                    + ", ymin: " + chart.getYChartMin() + ", ymax: " + chart.getYChartMax());
        }

        @Override
        public void onNothingSelected() {
            Log.i("Nothing selected", "Nothing selected.");
        }
    }

    /**
     * These field initializers run when the activity is constructed, so both listeners already
     * exist when onCreate calls setupChart.
     */
    ChartGestureListener gestureListener = new ChartGestureListener();
    ChartValueSelectedListener valueSelectedListener = new ChartValueSelectedListener();
}
