/*
 * Shows one card's recorded temperature and humidity on a zoomable line chart, with a smaller
 * preview chart under it. onCreate looks up the card by the key in the launching intent.
 * setupChart then wires touch handling and the marker, and configureChart sets the axes, limit
 * lines and labels from the card's first setting before loading the samples. The sample arrays are
 * read on a worker thread, and the chart data and preview data sets are then built on the UI
 * thread. The colour fields and startTime/endTime are read by the axis formatter and the data-set
 * builders, so loadColors and configureChart must run before any data set is created.
 */
package com.evvirio.iot.nfctemp.activities;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseLineChartActivity;
import com.evvirio.iot.nfctemp.utils.ConnectManager;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.nfctemp.views.ThMarkerView;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.SensorData;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PreviewDataUtils;
import com.github.mikephil.charting.charts.PreviewLineChartDetail;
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

public class ChartDetailActivity extends BaseLineChartActivity implements View.OnClickListener {
	private LineChart chart;
	private PreviewLineChartDetail previewChart;

	private DeviceCard card;
	private String cardKey;
	/**
	 * Copied from the first card setting in configureChart. The x-axis formatter reads startTime
	 * each time it draws a label, and both times bound the preview data sets.
	 */
	private Date startTime;
	private Date endTime;

	int tempLineColor; // 温度曲线颜色
	int humidityLineColor; // 湿度曲线颜色
	int limitLineColor; // 界限值颜色

	/**
	 * Created when the field is initialised so setupChart can register them. They only log, except
	 * that the gesture listener clears highlights.
	 */
	OnChartGestureListener gestureListener = new GestureListener();
	OnChartValueSelectedListener valueListener = new ValueSelectedListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chart_detail);
		card = loadCard();//接收intent 中传递过来的数据

		loadColors();//初始化温度 湿度 错误范围限定值的颜色
		setupChart( card);//给LineChart设置基本的信息
		configureChart( card);//配置LineChart数据信息


		findViewById(R.id.tool_bar_ll_back).setOnClickListener(this);
	}

	/**
	 * Uses the card only for the marker, which is attached only when the card has at least one
	 * setting and is built from the first one, the same setting configureChart plots.
	 */
	void setupChart(final DeviceCard card) {
		chart = findViewById(R.id.chart1);
		previewChart = findViewById(R.id.previewLineChart);
		chart.setOnChartGestureListener(gestureListener);
		chart.setOnChartValueSelectedListener(valueListener);

		chart.setDrawGridBackground(false);
		chart.getDescription().setEnabled(false);

		// enable touch gestures
		chart.setTouchEnabled(true);

		// enable scaling and dragging
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);

		chart.setPinchZoom(true);

		if (card != null && card.listSetting() != null && card.listSetting().size() > 0) {
			ThMarkerView tempMarkerView = new ThMarkerView(this, R.layout.th_marker_view, card.listSetting().get(0));
			tempMarkerView.setChartView(chart); // For bounds control
			chart.setMarker(tempMarkerView); // Set the marker to the chart
		}
		// The right axis starts disabled here; configureChart switches it back on only when it
		// adds the humidity scale.
		chart.getAxisRight().setEnabled(false);

	}

	/**
	 * Connects the shared ConnectManager before the lookup, then returns the card stored under the
	 * "KEY_CARD_ITEM_CLICK" extra. It returns null when the intent has no extras or the hub has no
	 * card for that key, so setupChart and configureChart both check for null.
	 */
	private DeviceCard loadCard() {

		ConnectManager.getInstance().connect(this);
		Bundle bundle = this.getIntent().getExtras();
		DeviceCard card=null;
		if (bundle != null) {
			cardKey = bundle.getString("KEY_CARD_ITEM_CLICK");
			card = DeviceHub.getManager().findCard(cardKey);
			if (card == null) {
				LogUtils.warn("传过来的Card不存在");
			}
		}
		return card;
	}

	void loadColors() {
		tempLineColor = getResources().getColor(R.color.tempLineColor);
		humidityLineColor = getResources().getColor(R.color.humidityLineColor);
		limitLineColor = Color.RED;
	}

	/**
	 * With a null card or an empty setting list it only logs, so no data is loaded and the chart
	 * keeps whatever no-data text it already had.
	 */
	void configureChart( final DeviceCard card) {
		if (card == null) {
			LogUtils.warn("卡片不存在");
		} else {

			List<CardSetting> cardSettings = card.listSetting();
			if (cardSettings == null || cardSettings.size() <= 0) {
				LogUtils.warn("温湿度设置不存在");
				return;
			}

			final CardSetting setting = cardSettings.get(0);
			startTime = setting.getStartTime();
			endTime = setting.getEndTime();
			final int interval = setting.getSampleInterval();
			// The no-data text stays visible until setChartValues supplies entries, so it acts as
			// a loading message when samples exist and as a no-data tip when there are none.
			if (setting.getSensorData().getSize() > 0) {
				chart.setNoDataText(getString(R.string.loadingChartData));
				previewChart.setNoDataText(getString(R.string.loadingChartData));
			} else {
				chart.setNoDataText(getString(R.string.noChartDataTips));
				previewChart.setNoDataText(getString(R.string.noChartDataTips));
			}

			final XAxis xAxis = chart.getXAxis();
			xAxis.enableGridDashedLine(10f, 10f, 0f);
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			final SimpleDateFormat mFormat = new SimpleDateFormat("HH:mm");
			xAxis.setValueFormatter(new IAxisValueFormatter() {
				@Override
				public String getFormattedValue(float value, AxisBase axis) {//value代表数据点个数
					return  mFormat.format(new Date(startTime.getTime() + (long) value * interval * 60000L));
				}
			});

			Typeface tf = Typeface.createFromAsset(getAssets(),
					"OpenSans-Regular.ttf");

			Legend l = chart.getLegend();
			l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
			l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
			l.setDrawInside(false);
			l.setTypeface(tf);
			l.setForm(Legend.LegendForm.LINE);

			LimitLine maxTempLimitLine = new LimitLine(setting.getLowLimit(), getResources().getString(R.string.upWarningCap) + " "+setting.getLowLimit()+"℃");
			maxTempLimitLine.setLineWidth(1F);
			maxTempLimitLine.enableDashedLine(10f, 5f, 0f);//线条，长度是10， 断点间隔是5
			maxTempLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
			maxTempLimitLine.setTextSize(10);
			maxTempLimitLine.setTextColor(limitLineColor);
			maxTempLimitLine.setTypeface(tf);
			maxTempLimitLine.setLineColor(limitLineColor);

			LimitLine minTempLimitLine = new LimitLine(setting.getHighLimit(), getResources().getString(R.string.lowWarningCap) + " "+setting.getHighLimit()+"℃");
			minTempLimitLine.setLineWidth(1F);
			minTempLimitLine.enableDashedLine(10f, 5f, 0f);
			minTempLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
			minTempLimitLine.setTextSize(10);
			minTempLimitLine.setTextColor(limitLineColor);
			minTempLimitLine.setLineColor(limitLineColor);
			minTempLimitLine.setTypeface(tf);

			// The fixed range of −30 to 80 matches the clamping in setChartValues, so every finite
			// temperature that is plotted lies inside the axis.
			YAxis leftTempAxis = chart.getAxisLeft();
			leftTempAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
			leftTempAxis.removeAllLimitLines();//移除所有的告警线
			leftTempAxis.addLimitLine(maxTempLimitLine);
			leftTempAxis.addLimitLine(minTempLimitLine);
			leftTempAxis.setAxisMaximum(80f);
			leftTempAxis.setAxisMinimum(-30f);
			leftTempAxis.setLabelCount(10);

			leftTempAxis.enableGridDashedLine(10f, 10f, 0f);//网格线使用虚线
			leftTempAxis.setDrawZeroLine(false);//不绘制零线
			leftTempAxis.setDrawLimitLinesBehindData(true);//告警线绘制在数据后面
			leftTempAxis.setValueFormatter(new IAxisValueFormatter() {
				@Override
				public String getFormattedValue(float value, AxisBase axis) {
					return ((int) value) + "";
				}
			});

			// Only when the sensor data reports isValid() false does the chart get the right-hand
			// humidity axis with its two alarm lines. Otherwise the right axis stays disabled, as
			// setupChart left it.
			if (!setting.getSensorData().isValid()) {
				// DecimalFormat "#0.##" keeps at most two decimals and drops trailing zeros, e.g.
				// 65.5 prints as 65.5 and 70.0 prints as 70.
				LimitLine maxHumidityLimitLine = new LimitLine(setting.getLowAlarm(), getString(R.string.upWarning) + " " + new DecimalFormat("#0.##").format(setting.getLowAlarm()) + "%RH");
				maxHumidityLimitLine.setLineWidth(1F);
				maxHumidityLimitLine.enableDashedLine(10f, 5f, 0f);
				maxHumidityLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
				maxHumidityLimitLine.setTextColor(limitLineColor);
				maxHumidityLimitLine.setLineColor(limitLineColor);
				maxHumidityLimitLine.setTextSize(10);
				maxHumidityLimitLine.setTypeface(tf);

				LimitLine minHumidityLimitLine = new LimitLine(setting.getHighAlarm(), getString(R.string.lowWarning) + " " + new DecimalFormat("#0.##").format(setting.getHighAlarm()) + "%RH");
				minHumidityLimitLine.setLineWidth(1F);
				minHumidityLimitLine.enableDashedLine(10f, 5f, 0f);
				minHumidityLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_BOTTOM);
				minHumidityLimitLine.setTextSize(10);
				minHumidityLimitLine.setTextColor(limitLineColor);
				minHumidityLimitLine.setLineColor(limitLineColor);
				minHumidityLimitLine.setTypeface(tf);

				YAxis rightNumidityAxis = chart.getAxisRight();
				// The −10 to 100 span contains the 0–100 range that setChartValues clamps humidity
				// to.
				rightNumidityAxis.setAxisMaximum(100f);
				rightNumidityAxis.setAxisMinimum(-10f);
				rightNumidityAxis.setLabelCount(11);

				rightNumidityAxis.setDrawGridLines(false);
				rightNumidityAxis.setDrawZeroLine(false);
				rightNumidityAxis.setGranularityEnabled(false);

				rightNumidityAxis.setValueFormatter(new IAxisValueFormatter() {
					@Override
					public String getFormattedValue(float value, AxisBase axis) {
						return ((int) value) + "";
					}
				});
				rightNumidityAxis.setEnabled(true);
				rightNumidityAxis.addLimitLine(maxHumidityLimitLine);
				rightNumidityAxis.addLimitLine(minHumidityLimitLine);
			}

			// Reads the sensor values off the UI thread, then sets the chart data on it.
			// setChartValues must run first, because it creates the LineData read just below.
			new Thread() {
				@Override
				public void run() {
					super.run();
					// Start time for the elapsed-milliseconds printout below. It covers the sample
					// read, the wait for the UI thread, setChartValues and building the previews.
					final long s = System.currentTimeMillis();
					final SensorData thValues = setting.getSensorData();
					final float[] tempValues = thValues.getValues();
					// The humidity series comes from getCalibration() and is paired index by index
					// with the temperatures from getValues().
					final float[] rhValues = thValues.getCalibration();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setChartValues(tempValues, rhValues);

							List<ILineDataSet> dataSets = chart.getLineData().getDataSets();
							final ArrayList<ILineDataSet> tempPreviewDataSets = new ArrayList<>();

							// When isValid() is true, only the first data set (temperature) gets a
							// preview. Otherwise every data set gets one, the first preview's
							// label is blanked and the others keep theirs.
							if (thValues.isValid()) {
								ILineDataSet d = dataSets.get(0);
								// Each preview is made from the full data set using 200 and the
								// setting's start and end times; the same 200 is passed to
								// setPreviewData below.
								ILineDataSet preview = PreviewDataUtils.createPreviewDataSet(d, 200, startTime, endTime);
								preview.setLabel(preview.getLabel());
								tempPreviewDataSets.add(preview);
							} else {
								for (int i = 0; i < dataSets.size(); i++) {
									ILineDataSet d = dataSets.get(i);
									ILineDataSet preview = PreviewDataUtils.createPreviewDataSet(d, 200, startTime, endTime);
									preview.setLabel(i == 0 ? "" : preview.getLabel());
									tempPreviewDataSets.add(preview);
								}
							}
							System.out.println("准备温湿度的时间=" + (System.currentTimeMillis() - s));
							previewChart.setPreviewData(chart, tempPreviewDataSets, 200, setting);
						}
					});

				}
			}.start();

			// Starts right after the thread is launched, so the animation can begin before the
			// worker has posted the data.
			chart.animateX(2500);//横向轴刚出来时候的动画

		}
	}

	/**
	 * Builds one entry per sample, with the array index as x, so both series share the scale that
	 * the axis formatter turns into times. If the chart already holds data sets, it replaces the
	 * values in sets 0 and 1 and notifies both the data and the chart; otherwise it creates the
	 * two sets and a new LineData.
	 */
	private void setChartValues(final float[] temps,final float[] humidities) {
		ArrayList<Entry> tempValues = new ArrayList<Entry>();
		ArrayList<Entry> humidityValues = new ArrayList<Entry>();
		if (temps != null) {
			for (int i = 0; i < temps.length; i++) {
				float tempData;
				// Temperatures in (−30, 80] pass through unchanged. Those at or below −30 become
				// −29 and those above 80 become 80, e.g. −35 → −29 and 95 → 80. NaN fails every
				// comparison, reaches the last branch and stays NaN.
				if (-30 < temps[i] && temps[i] <= 80) {
					tempData = temps[i];
				} else if (temps[i] <= -30) {
					tempData = -29;
				} else if (temps[i] > 80) {
					tempData = 80;
				} else {
					tempData = temps[i];
				}
				tempValues.add(new Entry(i, tempData));
			}
		}
		if (humidities != null) {
			for (int i = 0; i < humidities.length; i++) {
				// Starting at 0 matters because NaN fails all three tests and is plotted as 0.
				// Out-of-range values are clamped, e.g. −3 → 0 and 104 → 100.
				float humidityData=0f;
				if (humidities[i] >= 0 && humidities[i] <= 100) {
					humidityData = humidities[i];
				} else if (humidities[i] < 0) {
					humidityData = 0;
				} else if (humidities[i] > 100) {
					humidityData = 100;
				}
				humidityValues.add(new Entry(i, humidityData));
			}
		}
		// The data sets are read back by index, so index 0 must hold temperature and index 1
		// humidity, which is the order in which the else branch creates them.
		if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
			LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
			set1.setValues(tempValues);
			set1.setDrawValues(false);
			LineDataSet set2 = (LineDataSet) chart.getData().getDataSetByIndex(1);
			set2.setValues(tempValues);
			set2.setDrawValues(false);
			// notifyDataChanged recomputes the data's min and max, and notifyDataSetChanged makes
			// the chart recalculate its layout from them. Both calls are needed before the
			// replaced values render.
			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();


		} else {
			LineDataSet set1 = createTempDataSet(tempValues);
			LineDataSet set2 = createHumidityDataSet(humidityValues);
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			// The builders below bind temperature to the left axis and humidity to the right axis,
			// so each series scales against its own range.
			LineData data = new LineData(set1,set2);
			chart.setData(data);
		}
	}

	/**
	 * Circles and value labels are turned off, so only the line is drawn. The dashed form settings
	 * style this series' entry in the legend.
	 */
	LineDataSet createTempDataSet(final ArrayList<Entry> datas) {

		LineDataSet set1 = new LineDataSet(datas, getResources().getString(R.string.tempLine) + "℃");
		set1.setDrawCircles(false);
		set1.setCircleColor(tempLineColor);
		set1.setColor(tempLineColor);
		set1.setLineWidth(1F);
		set1.setCircleRadius(2F);
		set1.setDrawHighlightIndicators(false);
		set1.setValueTextSize(9f);
		set1.setFormLineWidth(1f);
		set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
		set1.setFormSize(15f);
		set1.setDrawValues(false);
		set1.setAxisDependency(YAxis.AxisDependency.LEFT);
		return set1;
	}

	/**
	 * Mirrors createTempDataSet but uses humidityLineColor and binds to the right axis, so when
	 * that axis is configured its values scale against the −10 to 100 range.
	 */
	LineDataSet createHumidityDataSet(final ArrayList<Entry> datas) {

		LineDataSet set2 = new LineDataSet(datas, getResources().getString(R.string.humidityLine) + "%RH");
		set2.setColor(humidityLineColor);
		set2.setCircleColor(humidityLineColor);
		set2.setDrawValues(false);
		set2.setDrawCircles(false);
		set2.setLineWidth(1F);
		set2.setCircleRadius(2F);
		set2.setDrawHighlightIndicators(false);
		set2.setValueTextSize(9f);
		set2.setFormLineWidth(1f);
		set2.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
		set2.setFormSize(15f);
		set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
		return set2;
	}

	/**
	 * Logs the selected entry plus the visible and full chart ranges; it does not change the
	 * display.
	 */
	class ValueSelectedListener implements OnChartValueSelectedListener {

		@Override
		public void onValueSelected( Entry e, Highlight h) {
			Log.i("Entry selected", e.toString());
			Log.i("LOWHIGH", "low: " + chart.getLowestVisibleX()
					+ ", high: " + chart.getHighestVisibleX());
			Log.i("MIN MAX", "xmin: " + chart.getXChartMin()
					+ ", xmax: " + chart.getXChartMax()
					+ ", ymin: " + chart.getYChartMin()
					+ ", ymax: " + chart.getYChartMax());
		}

		@Override
		public void onNothingSelected() {
			Log.i("Nothing selected", "Nothing selected.");
		}
	}

	/**
	 * Logs every gesture. Its only action is in onChartGestureEnd, which leaves a highlight, and
	 * so the marker, in place only after a single tap.
	 */
	class GestureListener implements OnChartGestureListener {

		@Override
		public void onChartGestureStart( MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
			Log.i("Gesture", "START, x: " + me.getX() + ", y: " + me.getY());
		}

		@Override
		public void onChartGestureEnd( MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
			Log.i("Gesture", "END, lastGesture: " + lastPerformedGesture);

			// un-highlight values after the gesture is finished and no single-tap
			if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP)
				chart.highlightValues(null);
		}

		@Override
		public void onChartLongPressed( MotionEvent me) {
			Log.i("LongPress", "Chart longpressed.");
		}

		@Override
		public void onChartDoubleTapped( MotionEvent me) {
			Log.i("DoubleTap", "Chart double-tapped.");
		}

		@Override
		public void onChartSingleTapped( MotionEvent me) {
			Log.i("SingleTap", "Chart single-tapped.");
		}

		@Override
		public void onChartFling( MotionEvent me1,  MotionEvent me2, float velocityX, float velocityY) {
			Log.i("Fling", "Chart flinged. VeloX: " + velocityX + ", VeloY: " + velocityY);
		}

		@Override
		public void onChartScale( MotionEvent me, float scaleX, float scaleY) {
			Log.i("Scale / Zoom", "ScaleX: " + scaleX + ", ScaleY: " + scaleY);
		}

		@Override
		public void onChartTranslate( MotionEvent me, float dX, float dY) {
			Log.i("Translate / Move", "dX: " + dX + ", dY: " + dY);
		}
	}

	/**
	 * Only the toolbar back button is registered in onCreate, so any click ends the activity.
	 */
	@Override
	public void onClick(View v) {
		finish();
	}
}
