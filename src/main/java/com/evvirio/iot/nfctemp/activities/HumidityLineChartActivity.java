/*
 * Displays the humidity readings of one card as a line chart. onCreate looks the card up by the
 * key in the launching intent and builds the chart views. setupChart then fills the axes and text
 * fields and reads calibrated values on a worker thread, handing them to setChartValues on the UI
 * thread. The card, its key and the start and stop times sit in fields, so the chart label,
 * preview, detail button and Excel export work from the same card. Export runs on its own thread
 * after a storage permission check, and is repeated from onRequestPermissionsResult after a grant.
 */
package com.evvirio.iot.nfctemp.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseLineChartActivity;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.base.ExcelExporter;
import com.evvirio.iot.nfctemp.base.ToastHelper;
import com.evvirio.iot.nfctemp.utils.DateUtils;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.nfctemp.views.HumidityMarkerView;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.SensorData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PreviewLineChartOnly;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the gesture and value-selection listener of the main chart and the click listener of the
 * two buttons. The seek-bar callbacks and most chart callbacks are left empty.
 */
public class HumidityLineChartActivity extends BaseLineChartActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        OnChartGestureListener, OnChartValueSelectedListener {

    private TextView delayTimeView;
    private TextView sampleIntervalView;
    private TextView maxHumidityView;
    private TextView minHumidityView;
    private Button exportButton;
    private Button detailButton;
    private LineChart lineChart;
    /**
     * Start and end time of the first card setting. setupChart sets them before starting the
     * loading thread, and they are later read for the data-set label and the preview range.
     */
    private Date startDate;
    private Date stopDate;
    private ExcelExporter exporter;
    private ToastHelper messageHelper;
    private PreviewLineChartOnly previewChart;
    /**
     * Holds the card resolved from the intent key, or null when no extras arrived or the hub has
     * no card for that key. onCreate, setupChart and exportToExcel test it for null before use.
     */
    private DeviceCard humidityCard;
    /**
     * Key the card was looked up by; forwarded unchanged to the detail screen.
     */
    private String cardKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置全屏
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_humidity_chart);

        messageHelper = new ToastHelper(this);
        // loadCard must run before initChart, because the marker view is built with the card.
        // initChart must run before the visibility and no-data text calls below, which use the
        // views it binds.
        humidityCard = loadCard();
        initChart(humidityCard);
        // The value 200 is used as a threshold in three places that must stay in step. Above 200,
        // the main chart is hidden and the detail button stays. At 200 or less, the detail button
        // is hidden, and setupChart hides the preview for arrays of 200 or fewer. For example, 150
        // shows the chart only, while 500 shows the detail button and preview.
        // A missing card or setting counts as no readings, as setupChart treats it.
        int humidityAmount = humidityCard == null || humidityCard.listSetting() == null || humidityCard.listSetting().isEmpty()
                ? 0 : humidityCard.listSetting().get(0).getSensorData().getChannelCount();
        if (humidityAmount > 200) lineChart.setVisibility(View.GONE);

        // The no-data text is what each chart draws while it has no data set. It is a loading
        // message when readings exist and will arrive from the worker thread, and a no-data hint
        // otherwise.
        if (humidityAmount > 0){
            lineChart.setNoDataText(this.getString(R.string.loadingChartData));
            previewChart.setNoDataText(this.getString(R.string.loadingChartData));
        }else {
            lineChart.setNoDataText(this.getString(R.string.noChartDataTips));
            previewChart.setNoDataText(this.getString(R.string.noChartDataTips));
        }

        // setupChart returns before starting its worker thread when the card or its settings are
        // missing, so both charts then keep the hint set above.
        setupChart(humidityCard);
        if (humidityAmount <= 200) detailButton.setVisibility(View.GONE);
        // The exporter is used only by the export thread, which a click starts after onCreate has
        // finished.
        exporter = new ExcelExporter(this.getApplicationContext());
        exportButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
    }

    /**
     * Binds the chart, buttons and setting fields, and configures touch, drag, zoom, marker and
     * legend. The card is used only to build the marker view.
     */
    private void initChart(DeviceCard card) {
        lineChart = findViewById(R.id.chart1);
        lineChart.setOnChartGestureListener(this);
        lineChart.setOnChartValueSelectedListener(this);
        lineChart.setDrawGridBackground(false);
        lineChart.getDescription().setEnabled(false);
        // 设置触摸事件
        lineChart.setTouchEnabled(true);
        // 拖拽
        lineChart.setDragEnabled(true);
        //放缩
        lineChart.setScaleEnabled(true);
        lineChart.setPinchZoom(true);

        // 创建marker对象
        HumidityMarkerView mv = new HumidityMarkerView(this, R.layout.custom_marker_view, card);
        mv.setChartView(lineChart);
        lineChart.setMarker(mv);
        // Only the left axis carries values; setupChart puts the limit lines and the fixed range
        // on it.
        lineChart.getAxisRight().setEnabled(false);

        // 设置动画效果
        lineChart.animateX(2500);
        Legend l = lineChart.getLegend();
        // 设置显示类型
        l.setForm(Legend.LegendForm.LINE);
        // 顶部button
        exportButton = findViewById(R.id.btn_humidity_to_excel);
        detailButton = findViewById(R.id.btnHumidityDetailed);
        delayTimeView = findViewById(R.id.etDelay_time);
        sampleIntervalView = findViewById(R.id.etIntercal_samp);
        // 顶部湿度
        maxHumidityView = findViewById(R.id.etMax_humidity);
        minHumidityView = findViewById(R.id.etMin_humidity);

        // The preview is bound here but is filled only in setupChart's UI callback, when the value
        // array is large enough.
        previewChart = findViewById(R.id.previewLineChart);
    }

    /**
     * Reads the card key from the launching intent's extras and asks the device hub for that card.
     * Without extras, cardKey stays null and null is returned; an unknown key logs an error and
     * also yields null.
     */
    private DeviceCard loadCard() {
        DeviceCard result = null;
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            cardKey = bundle.getString("KEY_CARD_ITEM_CLICK");
            result = DeviceHub.getManager().findCard(cardKey);
            if (result == null) LogUtils.error("传过来的Card不存在");
        }
        return result;
    }

    /**
     * 配置图表
     */
    private void setupChart(DeviceCard card) {
        // Stops with only a log entry when there is no card or no setting. The axes stay
        // unconfigured and no worker thread starts.
        if (card == null) {
            LogUtils.error("卡片不存在");
            return;
        }
        List<CardSetting> cardSettings = card.listSetting();
        if (cardSettings == null || cardSettings.size() <= 0) {
            LogUtils.error("温湿度设置不存在");
            return;
        }
        // Only the first setting is charted; its sensor data, time range, alarms and sampling
        // values drive everything below.
        CardSetting setting = cardSettings.get(0);
        final SensorData thValues = setting.getSensorData();
        // Kept in fields because the worker's UI callback and setChartValues read them after this
        // method returns.
        startDate = setting.getStartTime();
        stopDate = setting.getEndTime();
        XAxis xAxis = lineChart.getXAxis();
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setTextSize(11f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(false);

        Typeface lightTypeface =
                Typeface.DEFAULT;

        // 湿度固定范围最大限制线
        LimitLine maxHumidityLimitLine = new LimitLine(setting.getLowAlarm(), getResources().getString(R.string.upWarningCap) + " " +
                new DecimalFormat("#0.##").format(setting.getLowAlarm())
                + "%RH");
        // Both limit lines are dashed (10 on, 5 off), labelled in red and drawn in the asset font
        // loaded below. Each label joins a caption, the value formatted with #0.## and %RH, so
        // 60.0 reads as 60 and 45.678 as 45.68.
        maxHumidityLimitLine.setLineWidth(1f);
        maxHumidityLimitLine.enableDashedLine(10f, 5f, 0f);
        maxHumidityLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        maxHumidityLimitLine.setTextColor(Color.RED);
        maxHumidityLimitLine.setTextSize(10f);
        // Typeface.createFromAsset throws a runtime exception if this font file is not among the
        // app's assets.
        Typeface tf = Typeface.createFromAsset(this.getAssets(), "OpenSans-Regular.ttf");
        maxHumidityLimitLine.setTypeface(tf);

        // 湿度固定范围最小限制线
        LimitLine minHumidityLimitLine = new LimitLine(setting.getHighAlarm(), getResources().getString(R.string.lowWarningCap) + " " +
                new DecimalFormat("#0.##").format(setting.getHighAlarm())
                + "%RH");
        minHumidityLimitLine.setLineWidth(1f);
        minHumidityLimitLine.enableDashedLine(10f, 5f, 0f);
        minHumidityLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
        minHumidityLimitLine.setTextSize(10f);
        minHumidityLimitLine.setTextColor(Color.RED);
        minHumidityLimitLine.setTypeface(tf);

        YAxis leftAxis = lineChart.getAxisLeft();
        // Old limit lines are removed first, so a second setupChart call does not stack
        // duplicates.
        leftAxis.removeAllLimitLines();
        leftAxis.addLimitLine(maxHumidityLimitLine);
        leftAxis.addLimitLine(minHumidityLimitLine);
        // The axis is fixed from -10 to 105, so values clamped to 0..100 always fall inside it,
        // with 11 labels requested across that span.
        leftAxis.setAxisMaximum(105f);
        leftAxis.setAxisMinimum(-10f);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        leftAxis.setDrawZeroLine(false);
        leftAxis.setLabelCount(11);
        // Limit lines are drawn behind the data line, so they never cover it.
        leftAxis.setDrawLimitLinesBehindData(true);

        // Both settings are cast to int, which truncates any fraction (12.9 shows as 12). The
        // alarm fields below keep up to two decimals through #0.##.
        delayTimeView.setText("" + (int) setting.getCount());
        sampleIntervalView.setText("" + (int) setting.getSampleInterval());
        maxHumidityView.setText("" + new DecimalFormat("#0.##").format(setting.getLowAlarm()));
        minHumidityView.setText("" + new DecimalFormat("#0.##").format(setting.getHighAlarm()));

        //耗时操作线程
        new Thread() {
            // Keeps getCalibration off the UI thread; only the results are posted back.
            @Override
            public void run() {
                super.run();
                float[] humidityValues = thValues.getCalibration();
                // The chart and the preview are only changed on the UI thread.
                runOnUiThread(() -> {
                    setChartValues(humidityValues);
                    // setChartValues runs first, so the main chart already holds the data when it
                    // is handed to the preview.
                    if (humidityValues.length <= 200) previewChart.setVisibility(View.GONE);
                    else {
                        previewChart.setPreviewData(lineChart, 200, startDate, stopDate);
                        previewChart.refreshDrawableState();
                    }
                });
            }
        }.start();
    }

    /**
     * 显示图表数据
     */
    private void setChartValues(float[] humidityvalues) {
        /*
         * 构建采集湿度数据
         */
        ArrayList<Entry> humidityValues = new ArrayList<>();

        // A null array leaves the entry list empty, and an empty data set is still created or
        // updated below.
        if (humidityvalues != null) {
            for (int i = 0; i < humidityvalues.length; i++) {
                // Each reading is clamped into 0..100: -3.2 becomes 0, 104.5 becomes 100 and 57.3
                // stays. NaN passes none of the comparisons, so it keeps this initial 0.
                float humidityData = 0f;

                if (humidityvalues[i] >= 0 && humidityvalues[i] <= 100) {
                    humidityData = humidityvalues[i];
                } else if (humidityvalues[i] < 0) {
                    humidityData = 0;
                } else if (humidityvalues[i] > 100) {
                    humidityData = 100;
                }

                // The x value is the sample index, so the x axis counts samples, not clock time.
                humidityValues.add(new Entry(i, humidityData));
            }
        }

        int chartColor = getResources().getColor(R.color.humidityLineColor);
        // When the chart already has a data set, its values and colours are replaced in place, and
        // both the data and the chart are notified to recompute. That branch keeps the earlier
        // label, including its start and stop times.
        if (lineChart.getData() != null &&
                lineChart.getData().getDataSetCount() > 0) {
            //   非第一次加载时
            LineDataSet set2 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            set2.setValues(humidityValues);
            set2.setDrawValues(false);
            set2.setColor(chartColor);
            set2.setCircleColor(chartColor);
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
        } else {
            //   第一次加载时
            //填充数据
            LineDataSet set2 = new LineDataSet(humidityValues, getResources().getString(R.string.humidityLine) + " " +
                    getResources().getString(R.string.start) + " " + DateUtils.format(startDate, "yyyy-MM-dd HH:mm")
                    + " " +
                    getResources().getString(R.string.stop) + " " + DateUtils.format(stopDate, "yyyy-MM-dd HH:mm"));
            // The label set just above joins the humidity caption with start and stop times
            // formatted as yyyy-MM-dd HH:mm, so the legend shows the recording range.
            set2.setColor(chartColor);
            set2.setCircleColor(chartColor);
            set2.setDrawValues(false);
            // Circles and value labels are off, so each sample appears only as a point on the
            // dashed line. The legend form repeats the same 10-on, 5-off dash.
            set2.setDrawCircles(false);
            set2.enableDashedLine(10f, 5f, 0f);
            set2.enableDashedHighlightLine(10f, 5f, 0f);
            set2.setLineWidth(1f);
            set2.setCircleRadius(3f);
            set2.setDrawHighlightIndicators(false);
            set2.setValueTextSize(9f);
            set2.setFormLineWidth(1f);
            set2.setFormLineDashEffect(new DashPathEffect(new float[]{10, 5}, 0));
            set2.setFormSize(15f);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set2); // add the datasets

            //以下是将数据显示到图表上
            LineData data = new LineData(dataSets);
            // The chart now holds the single data set, which replaces the no-data text and is what
            // the preview is later given.
            lineChart.setData(data);
        }
    }

    /**
     * on selection
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {

    }

    @Override
    public void onNothingSelected() {

    }

    /**
     * on related seekbar change
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * These callbacks are required by the implemented interfaces and do nothing.
     */
    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {

    }

    /**
     * After a drag, zoom, fling or other non-tap gesture the highlight is cleared, so the marker
     * disappears. A single tap keeps the value it just highlighted.
     */
    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // 非单击手势时清除高亮
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP)
            lineChart.highlightValues((Highlight[]) null);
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

    @Override
    public void onChartTranslate(MotionEvent me, float dX, float dY) {

    }

    @Override
    public void onClick(View v) {
        // Only the detail and export buttons have this activity as listener; other ids fall
        // through.
        switch(v.getId()){
            // 详细数据
            case R.id.btnHumidityDetailed:
                Intent intent1 = new Intent (getApplicationContext(), HumidityLineChartDetailedActivity.class);
                // The key goes under the same extra name loadCard reads, so the detail screen can
                // resolve the same card. It is null when this screen had no extras.
                intent1.putExtra("KEY_CARD_ITEM_CLICK", cardKey);
                startActivity(intent1);
                break;

            // 导出excel
            case R.id.btn_humidity_to_excel:
                // When the permission is already held, the export starts now. On a false result,
                // the export is left to onRequestPermissionsResult, which repeats it for this
                // request code.
                if (DeviceInfo.hasOrRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        CurApplication.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)) {
                    exportToExcel();
                }
                break;
        }
    }

    /**
     * Two checks must both pass before export starts. The outcome is shown once the file has been
     * written or has failed.
     */
    void exportToExcel(){
        // 先判断是否有数据
        if (humidityCard == null || humidityCard.listSetting().isEmpty() || humidityCard.listSetting().get(0).getSensorData().isValid()) {
            messageHelper.show(getResources().getString(R.string.noHumidityDataToExcel));
        } else {
            // 判断湿度数据长度
            if (humidityCard.listSetting().get(0).getSensorData().getChannelCount() < 1) {
                // A first setting with no channels gets the same message, and export does not
                // start.
                messageHelper.show(getResources().getString(R.string.noHumidityDataToExcel));
            } else {
                // 通过线程执行导出excel操作
                ExportExcelThread myThread2 = new ExportExcelThread();
                // The click handler returns at once while the file is written on this thread.
                myThread2.start();
            }
        }
    }

    // 开启线程，处理导出excel数据
    class ExportExcelThread extends Thread{
        @Override
        public void run(){
            // exportHumidity runs on this worker thread, and its boolean result picks the success
            // or failure message. The toast is posted through runOnUiThread because it must be
            // shown on the UI thread.
            final boolean saved = exporter.exportHumidity(humidityCard);
            runOnUiThread(() -> messageHelper.show(getString(saved ? R.string.successHumidityDataToExcel : R.string.exportFailed)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The export is retried only for the MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE request code when the first
        // permission was granted. A denial, an empty result or any other code does nothing.
        if (requestCode == CurApplication.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportToExcel();
            }
        }
    }
}
