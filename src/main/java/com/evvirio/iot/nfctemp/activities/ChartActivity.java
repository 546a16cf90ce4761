/*
 * Shows the recorded temperature and humidity of one device card on a line chart, with alarm limit
 * lines, a preview strip for long records and a form of waybill details. onCreate binds views and
 * colours, looks the card up by the key in the intent, prepares the chart, then showCard hands the
 * card's first setting to setupChart and fillOrderInfo. setupChart reads the sensor arrays on a
 * worker thread and hands them to updateChartData on the UI thread, which then feeds the preview.
 * The fields card, cardKey, startDate and endDate are shared across these steps and the button
 * handlers, so the onCreate order has to hold.
 */
package com.evvirio.iot.nfctemp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseNfcActivity;
import com.evvirio.iot.nfctemp.base.ExcelExporter;
import com.evvirio.iot.nfctemp.base.ToastHelper;
import com.evvirio.iot.nfctemp.mode.ThSetting;
import com.evvirio.iot.nfctemp.utils.ConnectManager;
import com.evvirio.iot.nfctemp.utils.DateUtils;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.nfctemp.utils.RecordExporter;
import com.evvirio.iot.nfctemp.views.ThMarkerView;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.SensorData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PreviewDataUtils;
import com.github.mikephil.charting.charts.PreviewLineChartOnly;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChartActivity extends BaseNfcActivity implements View.OnClickListener {
    /**
     * Both listeners are created with the activity and attached to the chart in initChart; only
     * the gesture listener does anything, clearing highlights when a gesture ends.
     */
    OnChartGestureListener gestureListener = new ChartGestureListener();
    OnChartValueSelectedListener valueSelectedListener = new ChartValueSelectedListener();
    ToastHelper toastHelper;
    ExcelExporter exporter;
    /**
     * Set by initColors before any chart or data set reads them; warningColor is used for every
     * temperature and humidity limit line and its label.
     */
    int tempColor;
    int humidityColor;
    int warningColor;
    /**
     * These rows and their divider views are hidden by fillOrderInfo when the sensor data reports
     * isValid() as true.
     */
    RelativeLayout maxHumidityLayout;
    RelativeLayout minHumidityLayout;
    /**
     * Read from the intent in loadCard and forwarded unchanged to the firmware and detail screens;
     * it stays null when the intent carries no such extra.
     */
    private String cardKey;
    private LineChart chart;
    private PreviewLineChartOnly previewChart;
    private Button excelButton;
    private Button detailButton;
    /**
     * May stay null when the key is missing or unknown; initChart, showCard and exportToExcel
     * check it before use.
     */
    private DeviceCard card;
    private String orderNumber;
    /**
     * Both dates are set by showCard and read later by the start–end label, the x-axis formatter
     * and the preview, so they must be assigned before setupChart runs.
     */
    private Date startDate;
    private Date endDate;
    private EditText waybillNumberEdit;
    private TextView delayTimeText;
    private TextView sampleIntervalText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView maxHumidityText;
    private TextView minHumidityText;
    private TextView startEndText;
    private Button firmInfoButton;

    private EditText waybillCreatorEdit;
    private EditText sendAddrEdit;
    private EditText receiptAddrEdit;
    private EditText remarkEdit;

    private EditText waybillTimeEdit;
    private EditText companyNameEdit;
    private EditText produceNameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);
        // The order matters: colours and views come first, the card must be loaded before
        // initChart so the marker view can take its setting, and showCard needs both the chart and
        // the bound text fields.
        initColors();
        bindViews();
        initHelpers();
        card = loadCard();
        initChart();
        showCard(card);
    }

    /**
     * Returns null when there is no extras bundle, no key, or DeviceHub has no card for the key;
     * cardKey is kept even in that last case, so the buttons can still forward it.
     */
    private DeviceCard loadCard() {
        DeviceCard card = null;
        ConnectManager.getInstance().connect(this);
        Bundle bundle = getIntent().getExtras();    //得到传过来的bundle
        if (bundle != null) {
            cardKey = bundle.getString("KEY_CARD_ITEM_CLICK"); //读出key值
            if (cardKey != null) {
                card = DeviceHub.getManager().findCard(cardKey);
                if (card == null) {
                    LogUtils.log("传过来的Card不存在");
                }

            }
        }
        return card;
    }

    void initColors() {
        tempColor = getResources().getColor(R.color.tempLineColor);
        humidityColor = getResources().getColor(R.color.humidityLineColor);
        warningColor = Color.RED;
    }

    void initChart() {
        chart = findViewById(R.id.chart1);
        chart.setOnChartGestureListener(gestureListener);
        chart.setOnChartValueSelectedListener(valueSelectedListener);
        chart.getDescription().setEnabled(false);

        // 触摸事件
        chart.setTouchEnabled(true);

        // 拖动惯性
        chart.setDragDecelerationFrictionCoef(0.9f);

        // 允许拖动
        chart.setDragEnabled(true);

        // 允许伸缩
        chart.setScaleEnabled(true);
        // Highlights follow a drag, but ChartGestureListener clears them once any gesture other
        // than a single tap ends.
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(true);

        // 可以通过双指缩放
        chart.setPinchZoom(true);
        // 卡片或其设置不存在时不设置标记视图
        if (card != null && card.listSetting() != null && !card.listSetting().isEmpty()) {
            // The marker uses the first setting, the same one showCard plots, so marker values and
            // curves come from one source.
            ThMarkerView mv = new ThMarkerView(this, R.layout.th_marker_view, card.listSetting().get(0));
            mv.setChartView(chart);
            chart.setMarker(mv);
        }
        // 禁用右侧坐标
        chart.getAxisRight().setEnabled(false);

        //动画
        chart.animateX(2500);

        //预览图
        previewChart = findViewById(R.id.previewLineChart);
    }

    /**
     * Toasts are shown through toastHelper from the export result; it must exist before any button
     * can be pressed.
     */
    void initHelpers() {
        toastHelper = new ToastHelper(this);
        exporter = new ExcelExporter(getApplicationContext());
    }

    /**
     * Only looks views up and registers this activity as the click handler for the back, export,
     * detail and firmware buttons; it writes no values, so it must run before showCard fills the
     * fields.
     */
    void bindViews() {
        detailButton = findViewById(R.id.btnDetailed);
        excelButton = findViewById(R.id.btn_temp_to_excel);
        waybillNumberEdit = findViewById(R.id.etWaybillNB);
        waybillTimeEdit = findViewById(R.id.etWaybillTime);
        companyNameEdit = findViewById(R.id.et_company_name);
        produceNameEdit = findViewById(R.id.et_produce_name);
        waybillCreatorEdit = findViewById(R.id.etWaybill_creator);
        sendAddrEdit = findViewById(R.id.etSend_addr);
        receiptAddrEdit = findViewById(R.id.etReceipt_addr);
        remarkEdit = findViewById(R.id.et_remark);
        delayTimeText = findViewById(R.id.etDelay_time);
        sampleIntervalText = findViewById(R.id.etIntercal_samp);
        maxTempText = findViewById(R.id.etMax_temp);
        minTempText = findViewById(R.id.etMin_temp);
        firmInfoButton = findViewById(R.id.btn_firmInfo);
        excelButton.setOnClickListener(this);
        detailButton.setOnClickListener(this);
        firmInfoButton.setOnClickListener(this);
        findViewById(R.id.tool_bar_ll_back).setOnClickListener(this);
        maxHumidityText = findViewById(R.id.etMax_humidity);
        minHumidityText = findViewById(R.id.etMin_humidity);
        maxHumidityLayout = findViewById(R.id.rl_max_humidity);
        minHumidityLayout = findViewById(R.id.rl_min_humidity);
        startEndText = findViewById(R.id.tvLineStartEnd);
    }

    /**
     * Only the first setting of the card is used; with no card or no setting it logs and returns,
     * leaving the chart and form untouched.
     */
    void showCard(DeviceCard card) {
        if (card == null) {
            LogUtils.log("卡片不存在");
            return;
        }
        List<CardSetting> cardSettings = card.listSetting();
        if (cardSettings == null || cardSettings.size() <= 0) {
            LogUtils.log("温湿度设置不存在");
            return;
        }
        final CardSetting setting = cardSettings.get(0);
        // The sample count drives what is visible: e.g. 150 samples keep the main chart, hide the
        // detail button and show the start–end label, 500 samples hide the main chart and keep the
        // detail button, and 0 samples show the empty tip and hide the label.
        int tempAmount = setting.getSensorData().getSize();
        // The limit of 200 samples is shared by several places: the main chart hides here, the
        // detail button hides below, and setupChart builds the preview. Change them together.
        if (tempAmount > 200) {
            chart.setVisibility(View.GONE);
        }

        // Any sample means data is on its way, so the loading text shows until the worker thread
        // sets the data; with none, the empty-data tip stays.
        if (tempAmount > 0) {
            chart.setNoDataText(getString(R.string.loadingChartData));
            previewChart.setNoDataText(getString(R.string.loadingChartData));
        } else {
            chart.setNoDataText(getString(R.string.noChartDataTips));
            previewChart.setNoDataText(getString(R.string.noChartDataTips));

        }
        if (tempAmount <= 200) {
            detailButton.setVisibility(View.GONE);
        }
        if (tempAmount < 1) {
            startEndText.setVisibility(View.GONE);
        } else {
            startEndText.setVisibility(View.VISIBLE);
        }
        // Read here, before setupChart, because the label, the axis formatter and the preview all
        // use these fields.
        startDate = setting.getStartTime();
        endDate = setting.getEndTime();

        setupChart(setting);
        fillOrderInfo(setting);
    }

    /**
     * Styles the axes, legend and limit lines synchronously, then loads the values on a worker
     * thread; the chart receives its data later from updateChartData.
     */
    void setupChart(final CardSetting setting) {
        // 图标绘制时间
        String timeStartEnd = getResources().getString(R.string.chartStartEnd)
                + DateUtils.format(startDate, "yyyy-MM-dd HH:mm")
                + "~"
                + DateUtils.format(endDate,"yyyy-MM-dd HH:mm");
        // The label is the chartStartEnd text followed by the start and end times as
        // year-month-day hour:minute, joined by a tilde.
        startEndText.setText(timeStartEnd);

        // X轴
        XAxis xAxis = chart.getXAxis();
        // X grid lines are dashed 10 on, 10 off, while the axis line itself is turned off.
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        //字体大小
        xAxis.setTextSize(11f);
        // X轴在下方显示
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        // 网格线
        xAxis.setDrawAxisLine(false);

        // Each x value is a sample index, so its time is start plus index times interval minutes:
        // with interval 5, the label at x = 3 is start plus 15 minutes, printed as HH:mm in the
        // default time zone; startDate is read from the field at format time, not captured.
        final SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm");
        final int interval = setting.getSampleInterval();
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase xxx) {
                return mFormat.format(new Date(startDate.getTime() + (long) value * 60 * 1000 * interval));
            }
        });
        Typeface tf = Typeface.DEFAULT;
        // This font comes from the app assets and is used for the legend and every limit-line
        // label.
        tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        // 图例

        Legend legend = chart.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);

        //文字位置
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        legend.setDrawInside(false);
        legend.setTypeface(tf);
        legend.setForm(Legend.LegendForm.LINE);
        // 设置报警上限线
        LimitLine tempHighAlarmLine = new LimitLine(setting.getLowLimit(),
                getResources().getString(R.string.upWarningCap) + " " + setting.getLowLimit() + "℃");
        // The two temperature lines take their position and printed value from getLowLimit and
        // getHighLimit respectively; fillOrderInfo shows the same getters in the max and min
        // temperature fields.
        tempHighAlarmLine.setLineWidth(1f);
        // 虚线尺寸
        tempHighAlarmLine.enableDashedLine(10f, 5f, 0f);
        //左上显示：上警戒温度
        tempHighAlarmLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
        //字号
        tempHighAlarmLine.setTextSize(10f);
        tempHighAlarmLine.setTypeface(tf);
        //颜色
        tempHighAlarmLine.setTextColor(warningColor);
        tempHighAlarmLine.setLineColor(warningColor);

        // 报警下限线
        LimitLine tempLowAlarmLine = new LimitLine(setting.getHighLimit(),
                getResources().getString(R.string.lowWarningCap) + " " + setting.getHighLimit() + "℃");
        tempLowAlarmLine.setLineWidth(1f);
        tempLowAlarmLine.enableDashedLine(10f, 5f, 0f);
        //bottom-left
        tempLowAlarmLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
        //字号
        tempLowAlarmLine.setTextSize(10f);
        tempLowAlarmLine.setTypeface(tf);
        tempLowAlarmLine.setTextColor(warningColor);
        tempLowAlarmLine.setLineColor(warningColor);
        // 左侧坐标轴
        YAxis leftAxis = chart.getAxisLeft();
        // Old limit lines are removed first so that running setupChart again does not stack
        // duplicate temperature lines.
        leftAxis.removeAllLimitLines();
        //添加上下限线
        leftAxis.addLimitLine(tempHighAlarmLine);
        leftAxis.addLimitLine(tempLowAlarmLine);
        //左侧最大值
        leftAxis.setAxisMaximum(80f);
        //左侧最小值
        leftAxis.setAxisMinimum(-30f);
        // The fixed range of -30 to 80 matches the clamp in updateChartData, so every plotted
        // temperature stays inside the axis; ten labels are spread across it.
        leftAxis.setLabelCount(10);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.enableGridDashedLine(10f, 10f, 0f);
        //网格线
        leftAxis.setDrawZeroLine(false);
        // Limit lines are drawn under the curves so the data stays readable where they cross.
        leftAxis.setDrawLimitLinesBehindData(true);

        // The cast truncates toward zero, so 12.7 prints as 12 and -3.5 as -3.
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase xxx) {
                return "" + (int) value;
            }
        });

        SensorData thValues = setting.getSensorData();
        // The humidity axis and its limit lines are only set up when isValid() is false, and
        // fillOrderInfo hides the humidity fields in the opposite case, so the two stay in step;
        // the right axis, disabled in initChart, is switched on here.
        if(!thValues.isValid()){
            // 上湿度限
            LimitLine rhHighAlarmLine = new LimitLine(setting.getLowAlarm(),
                    getString(R.string.upWarning) + " " + new DecimalFormat("#0.##").format(setting.getLowAlarm()) + "%RH");
            // The labels use #0.##, so 75.0 prints as 75 and 62.456 as 62.46, followed by %RH.
            rhHighAlarmLine.setLineWidth(1f);
            rhHighAlarmLine.enableDashedLine(10f, 5f, 0f);
            rhHighAlarmLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            //颜色
            rhHighAlarmLine.setTextColor(warningColor);
            //字号
            rhHighAlarmLine.setTextSize(10f);
            rhHighAlarmLine.setTypeface(tf);
            rhHighAlarmLine.setLineColor(warningColor);

            //下湿度限
            LimitLine rhLowAlarmLine = new LimitLine(setting.getHighAlarm(),
                    getString(R.string.lowWarning) + " " + new DecimalFormat("#0.##").format(setting.getHighAlarm()) + "%RH");
            rhLowAlarmLine.setLineWidth(1f);
            rhLowAlarmLine.enableDashedLine(10f, 5f, 0f);
            rhLowAlarmLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
            //字号
            rhLowAlarmLine.setTextSize(10f);
            rhLowAlarmLine.setTextColor(warningColor);
            rhLowAlarmLine.setTypeface(tf);
            rhLowAlarmLine.setLineColor(warningColor);
            YAxis rightAxis = chart.getAxisRight();

            // The range of -10 to 100 leaves room below the 0 floor that updateChartData clamps
            // humidity to; eleven labels are spread across it.
            rightAxis.setAxisMaximum(100f);
            rightAxis.setAxisMinimum(-10f);
            //间隔
            rightAxis.setLabelCount(11);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawZeroLine(false);
            rightAxis.setGranularityEnabled(false);
            rightAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase xxx) {
                    return "" + (int) value;
                }
            });
            rightAxis.setEnabled(true);
            rightAxis.addLimitLine(rhHighAlarmLine);
            rightAxis.addLimitLine(rhLowAlarmLine);
        }
        // 子线程加载数据后在UI线程更新图表
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Sensor arrays are read off the UI thread, and the chart is touched only inside
                // runOnUiThread, because Android views may only be changed on the main thread.
                SensorData thValues = setting.getSensorData();
                final float[] thValuesArray = thValues.getValues();
                // The humidity curve is drawn from the calibrated array, not from the raw values
                // array.
                final float[] calibratedRHValues = thValues.getCalibration();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateChartData(thValuesArray, calibratedRHValues);

                        // This list stays empty for 200 or fewer samples, where the preview chart
                        // is hidden instead of filled.
                        final ArrayList<ILineDataSet> previewDataSets = new ArrayList<ILineDataSet>();
                        if (thValuesArray.length > 200) {

                            // This relies on updateChartData having just set the data, with temperature at
                            // index 0 and humidity at index 1. The labels below depend on that order.
                            List<ILineDataSet> dataSets = chart.getLineData().getDataSets();
                            // This value must match the 200 passed to the preview below.
                            int previewCount = 200;
                            String tempLabel = getString(R.string.tempLine) + "℃";
                            String rhLabel = getString(R.string.humidityLine) + "%RH";
                            for (int i = 0; i < dataSets.size(); i++) {
                                ILineDataSet lineDataSet = dataSets.get(i);
                                // Each preview set is built from one full data set with the 200
                                // count and the start–end span, and then gets its label set again.
                                ILineDataSet previewDataSet = PreviewDataUtils.createPreviewDataSet(lineDataSet, previewCount, startDate, endDate);
                                previewDataSet.setLabel(i == 0 ? tempLabel : rhLabel);
                                previewDataSets.add(previewDataSet);
                            }
                        }

                        // The same 200 threshold used in showCard decides here whether the preview
                        // is hidden or filled.
                        if (thValuesArray.length <= 200) {
                            previewChart.setVisibility(View.GONE);
                        } else {
                            previewChart.setPreviewData(chart, previewDataSets, 200, startDate, endDate, setting.getSampleInterval());
                        }
                    }
                });
            }
        }.start();

    }


    /**
     * Order details are parsed from the setting's tag; when fromJson yields null, every waybill
     * field is cleared, so values from a previous card do not remain.
     */
    void fillOrderInfo(final CardSetting setting) {
        if(setting == null){
            return;
        }

        ThSetting.Order order = ThSetting.Order.fromJson(setting.getTag());
        if(order != null) {
            orderNumber = order.getNumber();
            waybillNumberEdit.setText(order.getNumber() + "");
            waybillTimeEdit.setText(order.getTime() + "");
            companyNameEdit.setText(order.getCompanyName() + "");
            produceNameEdit.setText(order.getProduceName() + "");
            waybillCreatorEdit.setText(order.getCreator() + "");
            sendAddrEdit.setText(order.getSendAddr() + "");
            receiptAddrEdit.setText(order.getReceiptAddr() + "");
            remarkEdit.setText(order.getRemark() + "");
        } else {
           waybillNumberEdit.setText(""  );
            waybillTimeEdit.setText(  "" );
            companyNameEdit.setText(  "" );
            produceNameEdit.setText(  "" );
            waybillCreatorEdit.setText( "" );
            sendAddrEdit.setText( "" );
            receiptAddrEdit.setText( "" );
            remarkEdit.setText( "" );
        }

        // Humidity rows and their dividers hide when isValid() is true; otherwise the max and min
        // fields show getLowAlarm and getHighAlarm, the same values the humidity limit lines use.
        if (setting.getSensorData().isValid()) {
            maxHumidityLayout.setVisibility(View.GONE);
            findViewById(R.id.view_rl_max_humidity).setVisibility(View.GONE);
            minHumidityLayout.setVisibility(View.GONE);
            findViewById(R.id.view_rl_min_humidity).setVisibility(View.GONE);
        } else {
            maxHumidityText.setText(setting.getLowAlarm() + "");
            minHumidityText.setText(setting.getHighAlarm() + "");
        }
        // The delay field shows getCount() cast to int, which drops any fraction; the interval
        // field shows getSampleInterval, the same value the x-axis formatter multiplies by.
        delayTimeText.setText((int) setting.getCount() + "");
        sampleIntervalText.setText((int) setting.getSampleInterval() + "");
        // #0.## prints at most two decimals and drops trailing zeros, e.g. 8.0 as 8 and 37.456 as
        // 37.46; as with the limit lines, the max field shows getLowLimit and the min field
        // getHighLimit.
        maxTempText.setText(new DecimalFormat("#0.##").format(setting.getLowLimit()));
        minTempText.setText(new DecimalFormat("#0.##").format(setting.getHighLimit()));

    }


    /**
     * Builds one entry per sample with the array index as x, the same index the x-axis formatter
     * turns into a time; a null array gives an empty entry list for that curve.
     */
    private void updateChartData(float[] tempValues, float[] rhValues) {
        ArrayList<Entry> yValue = new ArrayList<Entry>();
        ArrayList<Entry> yValue1 = new ArrayList<Entry>();

        float maxTempValue = 80;
        float minTempValue = -30;

        if (tempValues != null) {
            for (int i = 0; i < tempValues.length; i++) {
                // Temperatures are clamped to the left axis: 25 stays 25, 95 becomes 80, and
                // anything at or below -30, e.g. -35, becomes -29; a NaN fails every comparison
                // and reaches the last branch unchanged.
                float tempData = 0;
                // 超出范围的温度限制在坐标轴范围内
                if (minTempValue < tempValues[i] && tempValues[i] <= maxTempValue) {
                    tempData = tempValues[i];
                } else if (tempValues[i] <= minTempValue) {
                    tempData = minTempValue + 1;
                } else if (tempValues[i] > maxTempValue) {
                    tempData = maxTempValue;
                } else {
                    tempData = tempValues[i];
                }
                yValue.add(new Entry(i, tempData));
            }
        }
        if (rhValues != null) {
            for (int i = 0; i < rhValues.length; i++) {
                float humidityData = 0;
                // Humidity is clamped to 0–100, e.g. -4 becomes 0 and 103 becomes 100; a NaN
                // matches no branch and is plotted as 0.
                if (rhValues[i] >= 0 && rhValues[i] <= 100) {
                    humidityData = rhValues[i];
                } else if (rhValues[i] < 0) {
                    humidityData = 0;
                } else if (rhValues[i] > 100) {
                    humidityData = 100;
                }
                yValue1.add(new Entry(i, humidityData));
            }
        }


        // The first call from setupChart finds no data and takes the else branch; later calls
        // refresh the existing sets in place and notify both the data and the chart so they
        // redraw.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(yValue);
            set1.setDrawValues(false);

            LineDataSet set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
            set2.setValues(yValue);
            set2.setDrawValues(false);

            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // Temperature goes in at index 0 and humidity at index 1; the preview labels in
            // setupChart rely on this order.
            LineDataSet set1 = createTempDataSet(yValue);
            LineDataSet set2 = createHumidityDataSet(yValue1);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            dataSets.add(set2);
            LineData data = new LineData(dataSets);
            chart.setData(data);
        }
    }

    /**
     * The temperature line is bound to the left axis and drawn without circles or value text; its
     * legend form is a dashed line of 10 on and 5 off.
     */
    LineDataSet createTempDataSet(ArrayList<Entry> yValue) {
        LineDataSet tempDataSet = new LineDataSet(yValue, getResources().getString(R.string.tempLine) + "℃");
        tempDataSet.setDrawCircles(false);
        //设置开始颜色
        tempDataSet.setCircleColor(tempColor);
        tempDataSet.setColor(tempColor);
        //线宽
        tempDataSet.setLineWidth(1f);
        // 设置折线上圆圈自己的线宽
        tempDataSet.setCircleRadius(2f);
        //不绘制钻石节点
        tempDataSet.setDrawHighlightIndicators(false);
        // 设置折线上圆点大小
        tempDataSet.setValueTextSize(9f);
        tempDataSet.setFormLineWidth(1f);

        //虚实线切换
        tempDataSet.setFormLineDashEffect(new DashPathEffect(new float[]{10, 5}, 0));
        tempDataSet.setFormSize(15f);
        tempDataSet.setDrawValues(false);

        tempDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        return tempDataSet;
    }

    /**
     * Same styling as the temperature set but in humidityColor and bound to the right axis, which
     * setupChart only enables when isValid() is false.
     */
    LineDataSet createHumidityDataSet(ArrayList<Entry> yValue1) {
        LineDataSet rhDataSet = new LineDataSet(yValue1, getResources().getString(R.string.humidityLine) + "%RH");
        rhDataSet.setColor(humidityColor);
        rhDataSet.setCircleColor(humidityColor);
        rhDataSet.setDrawValues(false);
        rhDataSet.setDrawCircles(false);

        //线宽
        rhDataSet.setLineWidth(1f);
        // 设置折线上圆圈自己的线宽
        rhDataSet.setCircleRadius(2f);
        //不绘制钻石节点
        rhDataSet.setDrawHighlightIndicators(false);
        // 设置折线上圆点大小
        rhDataSet.setValueTextSize(9f);
        rhDataSet.setFormLineWidth(1f);

        //虚实线切换
        rhDataSet.setFormLineDashEffect(new DashPathEffect(new float[]{10, 5}, 0));
        rhDataSet.setFormSize(15f);

        rhDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        return rhDataSet;
    }

    void exportToExcel() {
        // Export needs a card with a setting and at least one sample.
        if (card != null && !card.listSetting().isEmpty() && card.listSetting().get(0).getSensorData().getSize() >= 1) {
            // Export runs on its own thread so that writing the file does not block the UI; its
            // result comes back as a toast.
            final ExcelExportThread mThread1 = new ExcelExportThread();
            mThread1.start();
        } else {
            toastHelper.show(getString(R.string.noTempDataToExcel));
        }
    }

    @Override
    public void onClick(View view) {
        // The detail and firmware screens receive cardKey under the same extra name that loadCard
        // reads, so they can look up the same card; it may be null.
        switch (view.getId()) {
            case R.id.tool_bar_ll_back:
                finish();
                break;
            case R.id.btn_firmInfo:
                Intent intent2 = new Intent(getApplicationContext(), FirmwareInfoActivity.class);
                intent2.putExtra("KEY_CARD_ITEM_CLICK", cardKey);
                startActivity(intent2);
                break;
            case R.id.btnDetailed:
                Intent intent1 = new Intent(getApplicationContext(), ChartDetailActivity.class);
                intent1.putExtra("KEY_CARD_ITEM_CLICK", cardKey);
                startActivity(intent1);
                break;
            case R.id.btn_temp_to_excel:
                exportToExcel();
                break;
            default:
        }
    }



    /**
     * 子线程保存Excel表格
     */
    class ExcelExportThread extends Thread {
        @Override
        public void run() {
            // Uses the card field directly; exportToExcel starts this thread only after checking
            // that the card has a setting with at least one sample.
            final boolean saved = RecordExporter.getInstance().exportCardRecords(card);
            // 生成的Excel文件路径
            final String toast = getString(R.string.successTempDataToExcel)
                    + "\n"+getString(R.string.directory)
                    +getString(R.string.internalStorage)+"/T&H IoT/";
            // The toast follows the finished export: the path when it was saved, else the failure.
            runOnUiThread(() -> toastHelper.show(saved ? toast : getString(R.string.exportFailed)));
        }
    }

    /**
     * Only onChartGestureEnd has a body; every other callback ignores the gesture.
     */
    class ChartGestureListener implements OnChartGestureListener {
        @Override
        public void onChartGestureStart(MotionEvent motionEvent, ChartTouchListener.ChartGesture lastPerformedGesture) {

        }

        @Override
        public void onChartLongPressed(MotionEvent motionEvent) {

        }

        @Override
        public void onChartDoubleTapped(MotionEvent motionEvent) {

        }

        @Override
        public void onChartSingleTapped(MotionEvent motionEvent) {

        }

        @Override
        public void onChartFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {

        }

        @Override
        public void onChartScale(MotionEvent motionEvent, float x, float y) {

        }

        @Override
        public void onChartTranslate(MotionEvent motionEvent, float x, float y) {
        }

        @Override
        public void onChartGestureEnd(MotionEvent motionEvent, ChartTouchListener.ChartGesture lastPerformedGesture) {
            // After a drag, pinch, fling or any gesture other than a single tap, highlights are
            // cleared, so the marker stays visible only after a tap; the null array means no
            // highlight.
            if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
                chart.highlightValues((Highlight[]) null);
            }
        }
    }

    /**
     * Both callbacks are empty, so selecting a value has no effect beyond the chart's own
     * highlight and marker.
     */
    class ChartValueSelectedListener implements OnChartValueSelectedListener {
        @Override
        public void onValueSelected(Entry entry, Highlight high) {

        }

        @Override
        public void onNothingSelected() {

        }
    }
}
