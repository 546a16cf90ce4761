/*
 * Shows the temperature log of one device card as a line chart beside its waybill and sampling
 * details. onCreate reads a card id from the launch extras, looks the card up through DeviceHub,
 * and uses the card's first setting throughout. That setting gives the limit lines, the waybill
 * fields (parsed from the setting's tag) and the period that labels the data set. Sensor values
 * are read on a worker thread, then handed to the UI thread, which builds the main chart's data
 * set and, for more than 200 samples, a preview chart. Buttons open the humidity, detailed and
 * firmware screens with the same card id, or write the data to Excel on a worker thread once
 * storage permission is held.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseLineChartActivity;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.base.ExcelExporter;
import com.evvirio.iot.nfctemp.base.ToastHelper;
import com.evvirio.iot.nfctemp.mode.ThSetting;
import com.evvirio.iot.nfctemp.utils.DateUtils;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.nfctemp.views.TempMarkerView;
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
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The seek bar, chart gesture and value selection callbacks are implemented here, but only the
 * chart listeners are registered in initViews; most of these callbacks are empty.
 */
public class TempLineChartActivity extends BaseLineChartActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, OnChartGestureListener, OnChartValueSelectedListener {
    
    private ToastHelper toastHelper;

    private LineChart mainChart;
    private PreviewLineChartOnly previewChart;
    private Button humidityButton, detailedButton, excelButton, firmInfoButton;

    private EditText waybillNumberInput, waybillCreatorInput, waybillTimeInput, companyNameInput, produceNameInput,
            sendAddrInput, receiptAddrInput, remarkInput;
    private TextView delayTimeView, sampleIntervalView, maxTempView, minTempView;
    /**
     * Both dates are copied from the first card setting before the loader thread starts;
     * setChartData and the preview chart read them later.
     */
    private Date startDate, endDate;
    /**
     * The id is read from the "KEY_CARD_ITEM_CLICK" extra and passed on under the same key by each
     * navigation button, so the next screen can look up the same card.
     */
    private String cardId;
    /**
     * Stays null when the launch had no extras or the id matched no card; the code below checks
     * for this before using it.
     */
    private DeviceCard card;

    private ExcelExporter excelExporter;

    /**
     * Set only when the setting's tag parses to an order; otherwise it stays null.
     */
    private String orderNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_temp_chart);
        toastHelper = new ToastHelper(this);
        // Must run before initViews, because the marker view built there is given this card, which
        // may be null.
        card = getCardFromIntent();
        initViews(card);
        // A missing card or setting counts as no samples; showCardSettings then leaves the chart
        // empty.
        boolean hasSetting = card != null && card.listSetting() != null && !card.listSetting().isEmpty();
        int tempAmount = hasSetting ? card.listSetting().get(0).getSensorData().getSize() : 0;
        // With more than 200 samples the main chart is hidden and the preview chart shows the
        // data; for example, 500 samples hide the main chart and keep the detailed button visible.
        if (tempAmount > 200) {
            mainChart.setVisibility(View.GONE);
        }
        // The no-data text is shown until showCardSettings posts the values. It tells the user
        // that data is loading when samples exist, and that there is no data otherwise.
        if (tempAmount > 0) {
            mainChart.setNoDataText(getString(R.string.loadingChartData));
            previewChart.setNoDataText(getString(R.string.loadingChartData));
        } else {
            mainChart.setNoDataText(getString(R.string.noChartDataTips));
            previewChart.setNoDataText(getString(R.string.noChartDataTips));
        }
        // Starts the background read, so the chart fills in after onCreate returns.
        showCardSettings(card);
        // The humidity button is hidden when the first setting's sensor data reports itself valid;
        // without a setting it stays visible.
        if (hasSetting && card.listSetting().get(0).getSensorData().isValid()) {
            humidityButton.setVisibility(View.GONE);
        }
        // The detailed view is only offered for more than 200 samples; with 150 samples the button
        // is hidden, matching the preview hiding on the UI thread.
        if (tempAmount <= 200) {
            detailedButton.setVisibility(View.GONE);
        }

        long currentTimeMillis = System.currentTimeMillis();
        LogUtils.debug("initPreviewChart时间=" + (System.currentTimeMillis() - currentTimeMillis) + "ms");
        excelExporter = new ExcelExporter(getApplicationContext());
        humidityButton.setOnClickListener(this);
        excelButton.setOnClickListener(this);
        detailedButton.setOnClickListener(this);
        firmInfoButton.setOnClickListener(this);
    }
    
    /**
     * Finds every view used later and sets up the main chart's touch behaviour, marker and legend;
     * it must run before showCardSettings, which writes into these views.
     */
    private void initViews(DeviceCard card) {
        mainChart = findViewById(R.id.chart1);
        mainChart.setOnChartGestureListener(this);
        mainChart.setOnChartValueSelectedListener(this);
        mainChart.getDescription().setEnabled(false);
        mainChart.setTouchEnabled(true);

        mainChart.setDragDecelerationFrictionCoef(0.9f);

        // 启用/禁用拖动
        mainChart.setDragEnabled(true);
        mainChart.setScaleEnabled(true); // 启用图表缩放

        mainChart.setDrawGridBackground(false);

        // 启用/禁用拖动高亮显示
        mainChart.setHighlightPerDragEnabled(true);

        // 启用手势
        mainChart.setPinchZoom(true);

        // The marker shown on a highlighted point is given the card, so it can format the point
        // with that card's data.
        TempMarkerView mv = new TempMarkerView(this, R.layout.custom_marker_view, card);
        mv.setChartView(mainChart);
        mainChart.setMarker(mv);

        // Only the left axis is shown; its fixed range and limit lines are set in
        // showCardSettings.
        mainChart.getAxisRight().setEnabled(false);

        // The 2500 ms X animation is set up here, before any data exists.
        mainChart.animateX(2500);

        Legend l = mainChart.getLegend();
        l.setForm(Legend.LegendForm.LINE);

        humidityButton = findViewById(R.id.btnHumidity);
        detailedButton = findViewById(R.id.btnDetailed);
        excelButton = findViewById(R.id.btn_temp_to_excel);
        waybillNumberInput = findViewById(R.id.etWaybillNB);
        waybillTimeInput = findViewById(R.id.etWaybillTime);
        companyNameInput = findViewById(R.id.et_company_name);
        produceNameInput = findViewById(R.id.et_produce_name);
        waybillCreatorInput = findViewById(R.id.etWaybill_creator);
        sendAddrInput = findViewById(R.id.etSend_addr);
        receiptAddrInput = findViewById(R.id.etReceipt_addr);
        remarkInput = findViewById(R.id.et_remark);
        delayTimeView = findViewById(R.id.etDelay_time);
        sampleIntervalView = findViewById(R.id.etIntercal_samp);
        maxTempView = findViewById(R.id.etMax_temp);
        minTempView = findViewById(R.id.etMin_temp);
        previewChart = findViewById(R.id.previewLineChart);
        firmInfoButton = findViewById(R.id.btn_firmInfo);
    }

    /**
     * Returns null without extras or when DeviceHub has no card for the id; the id is still stored
     * in cardId in the second case.
     */
    private DeviceCard getCardFromIntent() {
        Bundle extras = getIntent().getExtras();
        DeviceCard deviceCard = null;
        if (extras != null) {
            cardId = extras.getString("KEY_CARD_ITEM_CLICK");
            deviceCard = DeviceHub.getManager().findCard(cardId);
            if (deviceCard == null) {
                LogUtils.error("传过来的Card不存在");
            }
        }
        return deviceCard;
    }

    /**
     * Fills the axis, limit lines and text fields from the card's first setting, then loads the
     * sensor values off the UI thread. A null card or an empty setting list only logs an error and
     * leaves the chart with its no-data text.
     */
    private void showCardSettings(DeviceCard card) {
        if (card == null) {
            LogUtils.error("卡片不存在");
        } else {
            List<CardSetting> cardSettings = card.listSetting();
            if (cardSettings != null && cardSettings.size() > 0) {
                // Only the first setting is used; any others in the list are ignored by this
                // screen.
                final CardSetting setting = cardSettings.get(0);
                startDate = setting.getStartTime();
                endDate = setting.getEndTime();

                XAxis xAxis = mainChart.getXAxis();
                xAxis.enableGridDashedLine(10f, 10f, 0f);
                xAxis.setTextSize(11f);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                xAxis.setDrawGridLines(true);
                xAxis.setDrawAxisLine(false);
                Typeface tf = Typeface.DEFAULT;
                tf = Typeface.createFromAsset(this.getAssets(), "OpenSans-Regular.ttf");

                // The line labelled with the upper warning text is placed at getLowLimit's value,
                // and the one labelled with the lower text at getHighLimit's value. Both labels
                // print the same value their line is drawn at.
                final float maxTemp = setting.getLowLimit();
                final float minTemp = setting.getHighLimit();
                LimitLine maxTempLimitLine = new LimitLine(maxTemp,
                        getResources().getString(R.string.upWarningCap) + " " + setting.getLowLimit() + "°C");
                maxTempLimitLine.setLineWidth(1f);
                maxTempLimitLine.enableDashedLine(10f, 5f, 0f);
                maxTempLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                maxTempLimitLine.setTextSize(10f);
                maxTempLimitLine.setTypeface(tf);
                maxTempLimitLine.setTextColor(Color.RED);
                LimitLine minTempLimitLine = new LimitLine(minTemp,
                        getResources().getString(R.string.lowWarningCap) + " " + setting.getHighLimit() + "°C");
                minTempLimitLine.setLineWidth(1f);
                minTempLimitLine.enableDashedLine(10f, 5f, 0f);
                minTempLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
                minTempLimitLine.setTextSize(10f);
                minTempLimitLine.setTypeface(tf);
                minTempLimitLine.setTextColor(Color.RED);

                YAxis leftAxis = mainChart.getAxisLeft();
                // Clears earlier limit lines so that a repeated call does not stack duplicates.
                leftAxis.removeAllLimitLines();
                leftAxis.addLimitLine(maxTempLimitLine);
                leftAxis.addLimitLine(minTempLimitLine);
                // The fixed range of -30 to 80 °C matches the clamping in setChartData, so every
                // plotted point stays inside the axis.
                leftAxis.setAxisMaximum(80f);
                leftAxis.setAxisMinimum(-30f);
                leftAxis.setLabelCount(11);
                leftAxis.enableGridDashedLine(10f, 10f, 0f);
                leftAxis.setDrawZeroLine(false);
                leftAxis.setDrawLimitLinesBehindData(true);

                if (setting != null) {
                    // The setting's tag is parsed as an order; when parsing gives null, every
                    // waybill field is set to empty text.
                    ThSetting.Order order = ThSetting.Order.fromJson(setting.getTag());

                    if (order != null) {
                        orderNumber = order.getNumber();

                        waybillNumberInput.setText("" + getOrderNumber());
                        waybillTimeInput.setText("" + order.getTime());
                        companyNameInput.setText("" + order.getCompanyName());
                        produceNameInput.setText("" + order.getProduceName());
                        waybillCreatorInput.setText("" + order.getCreator());
                        sendAddrInput.setText("" + order.getSendAddr());
                        receiptAddrInput.setText("" + order.getReceiptAddr());
                        remarkInput.setText("" + order.getRemark());
                    } else {
                        waybillNumberInput.setText("");
                        waybillTimeInput.setText("");
                        companyNameInput.setText("");
                        produceNameInput.setText("");
                        waybillCreatorInput.setText("");
                        sendAddrInput.setText("");
                        receiptAddrInput.setText("");
                        remarkInput.setText("");
                    }
                    // The int casts drop any fraction, so a count of 12.7 shows as "12".
                    delayTimeView.setText("" + (int) setting.getCount());
                    sampleIntervalView.setText("" + (int) setting.getSampleInterval());
                    // "#0.##" keeps at most two decimals and drops trailing zeros: 3.0 shows as
                    // "3", 25.5 as "25.5" and 0.456 as "0.46". The max view shows getLowLimit and
                    // the min view shows getHighLimit, matching the limit lines above.
                    maxTempView.setText(new DecimalFormat("#0.##").format(setting.getLowLimit()));
                    minTempView.setText(new DecimalFormat("#0.##").format(setting.getHighLimit()));
                }

                // Reading the sensor values runs off the UI thread.
                // startDate and endDate are assigned before this thread starts, because
                // setChartData puts them in the data set label.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        long currentTimeMillis = System.currentTimeMillis();
                        // The setting is final, so the worker thread reads the same setting whose
                        // dates and limits were applied above.
                        SensorData thValues = setting.getSensorData();
                        final float[] tempValues = thValues.getValues();
                        long currentTimeMillis2 = System.currentTimeMillis();
                        LogUtils.debug("getTempValues时间=" + (currentTimeMillis2 - currentTimeMillis) + "ms");

                        // Views and chart data may only be changed on the UI thread, so the
                        // data, the preview and its hiding are posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                long currentTimeMillis = System.currentTimeMillis();
                                setChartData(tempValues);
                                long currentTimeMillis2 = System.currentTimeMillis();
                                LogUtils.debug("setData时间=" + (currentTimeMillis2 - currentTimeMillis) + "ms");
                                currentTimeMillis = currentTimeMillis2;

                                // Exactly one of the two charts ends up visible: 200 or fewer
                                // values hide the preview (onCreate kept the main chart), while
                                // more than 200 feed the preview from the main chart's data.
                                if (tempValues.length <= 200) {
                                    previewChart.setVisibility(View.GONE);
                                } else {
                                    // Must come after setChartData, since the preview is built
                                    // from mainChart's data and the already-set start and end
                                    // dates.
                                    previewChart.setPreviewData(mainChart, 200, startDate, endDate);
                                }
                                currentTimeMillis2 = System.currentTimeMillis();
                                LogUtils.debug("bindLineChart时间=" + (currentTimeMillis2 - currentTimeMillis) + "ms");
                            }
                        });
                    }
                }.start();
            } else {
                LogUtils.error("温湿度设置不存在");
            }
        }
    }

    /**
     * Redraws the main chart whenever any seek bar using this listener moves; the two tracking
     * callbacks below do nothing.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mainChart.invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
    
    /**
     * Turns the samples into entries whose x is the sample index, so x runs 0..n-1 rather than
     * time. A null array gives an empty entry list. An existing data set is updated in place;
     * otherwise a new one is created.
     */
    private void setChartData(float[] temps) {
        ArrayList<Entry> tempValues = new ArrayList<Entry>();

        if (temps != null) {
            for (int i = 0; i < temps.length; i++) {
                // keep values inside the left axis range
                float tempData;
                // Out-of-range values are moved onto the axis: -35 becomes -29, 95 becomes 80, and
                // 25.5 is kept. -30 itself fails the first test and becomes -29.
                if (-30f < temps[i] && temps[i] <= 80f) {
                    tempData = temps[i];
                } else if (temps[i] <= -30f) {
                    tempData = -29f;
                } else if (temps[i] > 80f) {
                    tempData = 80f;
                } else {
                    // Reached only when every comparison above is false, which in Java happens for
                    // NaN, so a NaN sample is kept as is.
                    tempData = temps[i];
                }
                tempValues.add(new Entry(i, tempData));
            }
        }
        // When the chart already holds a data set, only its values are replaced and both data and
        // chart are told to recompute. The label keeps its original dates.
        if (mainChart.getData() != null &&
                mainChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) mainChart.getData().getDataSetByIndex(0);
            set1.setValues(tempValues);
            set1.setDrawValues(false);
            mainChart.getData().notifyDataChanged();
            mainChart.notifyDataSetChanged();

        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(tempValues, getResources().getString(R.string.tempLine) + " " + getResources().getString(R.string.start) + " " +
                    DateUtils.format(startDate, "yyyy-MM-dd HH:mm") + " " + getResources().getString(R.string.stop) + " " + DateUtils.format(endDate, "yyyy-MM-dd HH:mm"));

            // No circles are drawn per point, so the line alone shows the data even for long logs.
            set1.setDrawCircles(false);

            // The same colour is used for the line and for the unused circle colour, so enabling
            // circles later would match the line.
            int chartColor = getResources().getColor(R.color.tempLineColor);
            set1.enableDashedLine(10f, 5f, 0f);
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setCircleColor(chartColor);
            set1.setColor(chartColor);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawHighlightIndicators(false);
            set1.setValueTextSize(9f);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0));
            set1.setFormSize(15f);

            // Per-point value labels stay off in both branches of this method.
            set1.setDrawValues(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1); // add the datasets
            // create a data object with the datasets
            LineData data = new LineData(dataSets);
            // Setting the data makes the chart compute its bounds; the caller relies on this
            // before building the preview.
            mainChart.setData(data);
        }
    }

    /**
     * Returns null until showCardSettings has parsed an order from the setting's tag.
     */
    public String getOrderNumber() {
        return orderNumber;
    }

    @Override
    public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
    }

    /**
     * After a drag, pinch or fling the highlight is cleared; a single tap keeps the point it
     * selected with its marker.
     */
    @Override
    public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
        // un-highlight values after the gesture is finished and no single-tap
        if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
            mainChart.highlightValues((Highlight[]) null);
        }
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
    public void onValueSelected(Entry e, Highlight h) {
    }

    @Override
    public void onNothingSelected() {
    }

    /**
     * Every navigation case forwards cardId, which may be null if the launch had no extras; the
     * target screen does its own lookup.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHumidity:
                Intent intent = new Intent(getApplicationContext(), HumidityLineChartActivity.class);
                intent.putExtra("KEY_CARD_ITEM_CLICK", cardId);
                startActivity(intent);
                break;
            case R.id.btnDetailed:
                Intent detailedIntent = new Intent(getApplicationContext(), TempLineChartDetailedActivity.class);
                detailedIntent.putExtra("KEY_CARD_ITEM_CLICK", cardId);
                startActivity(detailedIntent);
                break;
            case R.id.btn_temp_to_excel:
                // Exports at once when the write permission is already held. Otherwise the request
                // is made, and onRequestPermissionsResult finishes the export.
                if (DeviceInfo.hasOrRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        CurApplication.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)) {
                    exportToExcel();
                }
                break;
            case R.id.btn_firmInfo:
                Intent intent2 = new Intent(getApplicationContext(), FirmwareInfoActivity.class);
                intent2.putExtra("KEY_CARD_ITEM_CLICK", cardId);
                startActivity(intent2);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Exports only for this screen's request code with the first result granted; a denial or
        // an empty result array does nothing.
        if (requestCode == CurApplication.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            exportToExcel();
        }
    }

    /**
     * Starts a background export only when the card exists and its first setting holds at least
     * one sample; otherwise it shows a toast saying there is nothing to export.
     */
    void exportToExcel() {
        // card.listSetting() is called here without a null check, unlike in onCreate and
        // showCardSettings.
        if (card != null && !card.listSetting().isEmpty() && card.listSetting().get(0).getSensorData().getSize() >= 1) {
            ExcelExportThread mThread = new ExcelExportThread();
            mThread.start();
        } else {
            toastHelper.show(getResources().getString(R.string.noTempDataToExcel));
        }
    }

    /**
     * Writing the workbook runs on its own thread so the UI thread is not blocked by the export.
     * Its outcome is shown once it has finished.
     */
    class ExcelExportThread extends Thread {
        @Override
        public void run() {
            // Runs on the export thread; it reads the shared card field, whose value is set once
            // in onCreate.
            final boolean saved = excelExporter.exportTemperature(card);
            // The exporter's result picks the toast text, and the toast is posted to the UI thread
            // from the worker.
            runOnUiThread(() -> toastHelper.show(getString(saved ? R.string.successTempDataToExcel : R.string.exportFailed)));
        }
    }
}
