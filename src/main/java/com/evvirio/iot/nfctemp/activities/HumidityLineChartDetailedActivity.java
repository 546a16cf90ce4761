/*
 * Shows one card's stored humidity readings as a full-screen line chart, with a preview chart
 * alongside. onCreate finds the card named in the intent extras through DeviceHub, and setupChart
 * then configures the main chart, marker, alarm limit lines and axes. setupChart also starts a
 * worker thread that reads the first setting's calibrated values and passes them back to the UI
 * thread, first to setChartData and then to the preview. startDate and endDate are recorded in
 * setupChart before that thread starts, and they end up in the data set's legend label. The
 * gesture and selection listeners only log, except that a finished gesture other than a single tap
 * clears the highlight.
 */
package com.evvirio.iot.nfctemp.activities;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.BaseLineChartActivity;
import com.evvirio.iot.nfctemp.utils.DateUtils;
import com.evvirio.iot.nfctemp.utils.LogUtils;
import com.evvirio.iot.nfctemp.views.HumidityMarkerView;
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

public class HumidityLineChartDetailedActivity extends BaseLineChartActivity {

	private LineChart chart;
	private PreviewLineChartDetail previewChart;
	private String cardId;
	private DeviceCard card;
	/**
	 * Copied from the first CardSetting in setupChart and read by setChartData to build the legend
	 * label. They stay null when the card or its settings are missing, and setChartData is not
	 * reached in that case.
	 */
	private Date startDate;
	private Date endDate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// setupChart looks up chart1 and previewLineChart in this layout.
		setContentView(R.layout.activity_linechart1);

		// loadCard returns null when there are no extras or the hub has no card with that id;
		// setupChart and the placeholder check below both accept null.
		card = loadCard();
		// This has to come before the setNoDataText calls below because it is what assigns chart
		// and previewChart.
		setupChart(card);
		// Only the first setting's channel count is checked; a missing card or setting counts as
		// none. It decides which placeholder text both charts show until data arrives.
		int humidityAmount = card == null || card.listSetting() == null || card.listSetting().isEmpty()
				? 0 : card.listSetting().get(0).getSensorData().getChannelCount();
		if (humidityAmount > 0) {
			chart.setNoDataText(getString(R.string.loadingChartData));
			previewChart.setNoDataText(getString(R.string.loadingChartData));
		} else {
			chart.setNoDataText(getString(R.string.noChartDataTips));
			previewChart.setNoDataText(getString(R.string.noChartDataTips));
		}
	}

	void setupChart(DeviceCard card) {
		// find the chart views
		chart = findViewById(R.id.chart1);
		previewChart = findViewById(R.id.previewLineChart);
		chart.setOnChartGestureListener(gestureListener);
		chart.setOnChartValueSelectedListener(valueSelectedListener);
		chart.setDrawGridBackground(false);
		chart.getDescription().setEnabled(false);
		chart.setTouchEnabled(true);
		chart.setDragEnabled(true);
		chart.setScaleEnabled(true);
		chart.setPinchZoom(true);

		// marker view shown for the selected value
		HumidityMarkerView mv = new HumidityMarkerView(this, R.layout.custom_marker_view, card);
		mv.setChartView(chart); // For bounds control
		chart.setMarker(mv); // Set the marker to the chart
		// Returning here leaves the chart with no data and default axes, so the no-data text set
		// in onCreate is all that shows.
		if (card == null) {
			LogUtils.error("卡片不存在");
			return;
		} else {
			List<CardSetting> cardSettings = card.listSetting();
			if (cardSettings == null || cardSettings.size() <= 0) {
				LogUtils.error("温湿度设置不存在");
				return;
			} else {
				// 这里暂时只用第一个通道

				final CardSetting setting = cardSettings.get(0);
				// 记录开始和结束时间
				startDate = setting.getStartTime();
				endDate = setting.getEndTime();

				// Dashed vertical grid lines with 10-pixel dashes and gaps; the X labels go above
				// the plot.
				XAxis xAxis = chart.getXAxis();
				xAxis.enableGridDashedLine(10f, 10f, 0f);
				xAxis.setPosition(XAxis.XAxisPosition.TOP);
				Typeface tf = Typeface.createFromAsset(getAssets(),
						"OpenSans-Regular.ttf");

				// 增加湿度报警上下限
				LimitLine maxHumidityLimitLine = new LimitLine(setting.getLowAlarm(), getResources().getString(R.string.upWarningCap)
						+ " " + setting.getLowAlarm() + "%RH");
				maxHumidityLimitLine.setLineWidth(1f);
				maxHumidityLimitLine.enableDashedLine(10f, 5f, 0f);
				// LEFT_TOP here and LEFT_BOTTOM on the other line put the two labels on opposite
				// sides of their lines.
				maxHumidityLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
				maxHumidityLimitLine.setTextColor(Color.RED);
				maxHumidityLimitLine.setTextSize(10f);
				maxHumidityLimitLine.setTypeface(tf);

				LimitLine minHumidityLimitLine =
						new LimitLine(setting.getHighAlarm(), getResources().getString(R.string.lowWarningCap)
								+ " " + setting.getHighAlarm() + "%RH");
				minHumidityLimitLine.setLineWidth(1f);
				minHumidityLimitLine.enableDashedLine(10f, 5f, 0f);
				minHumidityLimitLine.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_BOTTOM);
				minHumidityLimitLine.setTextSize(10f);
				minHumidityLimitLine.setTextColor(Color.RED);
				minHumidityLimitLine.setTypeface(tf);

				YAxis leftAxis = chart.getAxisLeft();
				// Clearing first means a repeated setup does not stack duplicate limit lines on
				// the axis.
				leftAxis.removeAllLimitLines();
				leftAxis.addLimitLine(maxHumidityLimitLine);
				leftAxis.addLimitLine(minHumidityLimitLine);
				// 左侧轴范围为-5~100
				leftAxis.setAxisMaximum(100f);
				leftAxis.setAxisMinimum(-5f);
				leftAxis.enableGridDashedLine(10f, 10f, 0f);
				leftAxis.setDrawZeroLine(false);
				// Draws the dashed alarm lines beneath the humidity line, so they do not cover it.
				leftAxis.setDrawLimitLinesBehindData(true);

				// Only the left axis carries the scale and the limit lines.
				chart.getAxisRight().setEnabled(false);

				// The sensor values are read off the UI thread. The chart data and the preview are
				// set back on it with runOnUiThread.
				new Thread() {
					@Override
					public void run() {
						super.run();

						// setting is the final local captured above, so the worker reads the same
						// first setting that the limit lines came from.
						SensorData thValues = setting.getSensorData();
						final float[] humidityValues = thValues.getCalibration();

						final int length = humidityValues.length;

						System.out.println("温度数据长度：" + length);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The main chart gets its data first; setPreviewData receives the
								// chart as an argument, along with 200 and the same setting.
								setChartData(humidityValues);
								previewChart.setPreviewData(chart, 200, setting);
							}
						});
					}
				}.start();

				// Starts right after the worker thread is launched on the UI thread, which can be
				// before the data arrives.
				chart.animateX(2500);

				Legend l = chart.getLegend();
				l.setForm(Legend.LegendForm.LINE);

			}
		}
	}

	private DeviceCard loadCard(){
		DeviceCard card = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			cardId = bundle.getString("KEY_CARD_ITEM_CLICK");
			card = DeviceHub.getManager().findCard(cardId);
			if (card == null) {
				LogUtils.error("传过来的Card不存在");
			}
		}
		return card;
	}

	/**
	 * Each reading becomes an Entry whose x is its index, not a time, with y clamped to 0–100. For
	 * example [-3, 55.5, 120] gives (0,0), (1,55.5), (2,100). NaN fails all three comparisons and
	 * reaches the last else, so it becomes 0. A null array gives an empty data set.
	 */
	private void setChartData(float[] humidityValues) {
		ArrayList<Entry> values = new ArrayList<>();
		float val;
		if (humidityValues != null) {
			for (int i = 0; i < humidityValues.length; i++) {
				if (humidityValues[i] >= 0 && humidityValues[i] <= 100) {
					val = humidityValues[i];
				} else if (humidityValues[i] < 0) {
					val = 0f;
				} else if (humidityValues[i] > 100) {
					val = 100f;
				} else {
					val = 0f;
				}
				values.add(new Entry(i, val));
			}
		}
		LineDataSet set1;
		// When the chart already holds a data set, the first one is reused: its values are
		// swapped, and both the data and the chart are notified so the axes and view recompute.
		// Otherwise a new set is built whose label holds the start and stop times formatted as
		// yyyy-MM-dd HH:mm.
		if (chart.getData() != null &&
				chart.getData().getDataSetCount() > 0) {
			set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
			set1.setValues(values);
			set1.setDrawValues(false);
			set1.setDrawFilled(false);
			chart.getData().notifyDataChanged();
			chart.notifyDataSetChanged();
		} else {
			set1 = new LineDataSet(values,
					getResources().getString(R.string.humidityLine) + " " +
							getResources().getString(R.string.start) + " " + DateUtils.format(startDate, "yyyy-MM-dd HH:mm") + " " +
							getResources().getString(R.string.stop) + " " + DateUtils.format(endDate, "yyyy-MM-dd HH:mm"));

			// Circles are turned off, so the circle colour and radius below have no visible effect
			// while this stays false.
			set1.setDrawCircles(false);
			int color = getResources().getColor(R.color.humidityLineColor);
			set1.enableDashedLine(10f, 5f, 0f);
			set1.enableDashedHighlightLine(10f, 5f, 0f);
			set1.setCircleColor(color);
			set1.setColor(color);
			set1.setLineWidth(1f);
			set1.setCircleRadius(3f);
			set1.setDrawHighlightIndicators(false);
			set1.setValueTextSize(9f);
			set1.setFormLineWidth(1f);
			// The legend swatch uses the same 10-on/5-off dash pattern as the line itself.
			set1.setFormLineDashEffect(new DashPathEffect(new float[]{10, 5}, 0));
			set1.setFormSize(15f);
			set1.setDrawValues(false);
			ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
			dataSets.add(set1); // add the datasets
			LineData data = new LineData(dataSets);
			// set data
			chart.setData(data);
		}
	}

	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener();
	/**
	 * Redraws the chart on each progress change without touching its data; the start and stop
	 * tracking callbacks do nothing.
	 */
	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			chart.invalidate();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	OnChartGestureListener gestureListener = new GestureListener();
	/**
	 * Every callback logs the event; only onChartGestureEnd changes the chart.
	 */
	class GestureListener implements OnChartGestureListener {

		@Override
		public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
			Log.i("Gesture", "START, x: " + me.getX() + ", y: " + me.getY());
		}

		@Override
		public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
			Log.i("Gesture", "END, lastGesture: " + lastPerformedGesture);

			// un-highlight values after the gesture is finished and no single-tap
			if(lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP)
				chart.highlightValues((Highlight[])null);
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
			Log.i("Fling", "Chart flinged. VeloX: "
					+ velocityX + ", VeloY: " + velocityY);
		}

		@Override
		public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
			Log.i("Scale / Zoom", "ScaleX: " + scaleX + ", ScaleY: " +  scaleY);
		}

		@Override
		public void onChartTranslate(MotionEvent me, float dX, float dY) {
			Log.i("Translate / Move", "dX: " + dX + ", dY: " +  dY);
		}
	}

	OnChartValueSelectedListener valueSelectedListener = new ValueSelectedListener();
	/**
	 * On selection, logs the entry, the visible x range and the chart's overall x and y bounds;
	 * the chart itself is not changed.
	 */
	class ValueSelectedListener implements OnChartValueSelectedListener {
		@Override
		public void onValueSelected(Entry e, Highlight h) {
			Log.i("Entry selected", e.toString());
			Log.i("LOWHIGH", "low: " + chart.getLowestVisibleX() + ", high: " + chart.getHighestVisibleX());
			Log.i("MIN MAX", "xmin: " + chart.getXChartMin() + ", xmax: " + chart.getXChartMax() + ", ymin: " + chart.getYChartMin() + ", ymax: " + chart.getYChartMax());
		}

		@Override
		public void onNothingSelected() {
			Log.i("Nothing selected", "Nothing selected.");
		}
	}
}
