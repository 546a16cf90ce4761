package com.evvirio.iot.nfctemp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.evvirio.iot.TagSession;
import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.stubs.StandInTag;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PreviewLineChartDetail;
import com.github.mikephil.charting.charts.PreviewLineChartOnly;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChartScreensTest {
    /**
     * Cycled by card(). With four samples each series equals this array exactly, which is what the
     * first and third tests compare against.
     */
    private static final float[] TEMPS = {5.25f, 7.5f, 9.0f, 6.0f};
    private static final float[] HUMIDITIES = {45f, 50f, 81f, 60f};

    /**
     * Sample i takes TEMPS[i % 4] and HUMIDITIES[i % 4], so samples = 6 gives temperatures 5.25,
     * 7.5, 9.0, 6.0, 5.25, 7.5. Across tests the tag's byte array differs only in its last byte,
     * passed in as last.
     */
    private DeviceCard card(int samples, byte last) throws Exception {
        float[] temps = new float[samples];
        float[] humidities = new float[samples];
        for (int i = 0; i < samples; i++) {
            temps[i] = TEMPS[i % TEMPS.length];
            humidities[i] = HUMIDITIES[i % HUMIDITIES.length];
        }
        return new TagSession().recordedCard(new StandInTag(new byte[]{4, 2, 2, 3, 4, 5, last}), temps, humidities);
    }

    /**
     * setup() runs the whole lifecycle up to visible. The screen finds the card by the id in the
     * extra, and an unknown id leaves the chart without data (see the missing-card test).
     */
    private <T extends Activity> T open(Class<T> screen, DeviceCard card) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("KEY_CARD_ITEM_CLICK", card.getId());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Waits for the screen's data thread to give the chart its data, then for its UI posts. */
    private static LineChart loaded(Activity activity, int id) throws InterruptedException {
        LineChart chart = activity.findViewById(id);
        // Polls at most 200 times at 50 ms, about 10 s. Each round idles the paused main looper,
        // because the data only reaches the chart through posts that Robolectric runs when the
        // looper is idled.
        for (int i = 0; i < 200 && chart.getLineData() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After data appears, a further sleep and idle let posts queued after setData run too,
        // such as limit lines or visibility changes.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Fails the test if no data arrived within the polling bound.
        assertNotNull(chart.getLineData());
        return chart;
    }

    private static float[] yValues(ILineDataSet set) {
        float[] values = new float[set.getEntryCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = set.getEntryForIndex(i).getY();
        }
        return values;
    }

    /**
     * Returns limit values in the order the axis holds them, so the assertions below depend on
     * that order as well as the values.
     */
    private static float[] limits(List<LimitLine> lines) {
        float[] values = new float[lines.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = lines.get(i).getLimit();
        }
        return values;
    }

    /**
     * Bitmap.createBitmap throws for a zero width or height, so the view must already be laid out,
     * which setup() provides.
     */
    private static void render(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Builds a single-pointer event at x and the view's vertical middle, with down time and event
     * time both now. The event is recycled after dispatch so it returns to MotionEvent's pool.
     */
    private static void touch(View view, int action, float x) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * getDeclaredField only finds fields declared on exactly this class, so type must be the
     * declaring class, not a subclass; otherwise NoSuchFieldException is thrown.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theChartShowsTheRecordingItsLimitsAndTheOrder() throws Exception {
        // Four samples are few enough that the plain chart1 is used and the preview chart stays
        // gone.
        ChartActivity activity = open(ChartActivity.class, card(4, (byte) 1));
        LineChart chart = loaded(activity, R.id.chart1);
        List<ILineDataSet> sets = chart.getLineData().getDataSets();
        org.junit.Assert.assertArrayEquals(TEMPS, yValues(sets.get(0)), 0.001f);
        org.junit.Assert.assertArrayEquals(HUMIDITIES, yValues(sets.get(1)), 0.001f);
        // Left axis carries the temperature limits 8 and 2; the right axis carries the humidity
        // limits 80 and 20.
        org.junit.Assert.assertArrayEquals(new float[]{8f, 2f}, limits(chart.getAxisLeft().getLimitLines()), 0.01f);
        org.junit.Assert.assertArrayEquals(new float[]{80f, 20f}, limits(chart.getAxisRight().getLimitLines()), 0.01f);
        // The waybill and company shown are the strings recordedCard put on the card, the same
        // values the config form test types.
        assertEquals("A-17", ((TextView) activity.findViewById(R.id.etWaybillNB)).getText().toString());
        assertEquals("Cold Chain Ltd", ((TextView) activity.findViewById(R.id.et_company_name)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.previewLineChart).getVisibility());

        render(chart);
        // A down and up at the horizontal middle is a tap that highlights a point near the middle
        // of the four, so the marker gets content.
        float thirdPointX = chart.getWidth() * 0.5f;
        touch(chart, MotionEvent.ACTION_DOWN, thirdPointX);
        touch(chart, MotionEvent.ACTION_UP, thirdPointX);
        // The marker's text is read only after this second render, once the highlighted point has
        // been drawn.
        render(chart);
        View marker = (View) field(chart, LineChart.class, "marker");
        String text = ((TextView) marker.findViewById(R.id.tvContent)).getText().toString();
        // (?s) lets . match line breaks, so a multi-line marker still matches. The text must hold
        // the firstFew string, a colon and a yyyy-MM-dd HH:mm time stamp.
        assertTrue(text, text.contains(activity.getString(R.string.firstFew)) && text.contains(":"));
        assertTrue(text, text.matches("(?s).*\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}.*"));
    }

    @Test
    public void aLongRecordingIsPreviewedAndItsDetailWindowFollowsDrags() throws Exception {
        // 450 samples switch ChartActivity to the preview layout: chart1 gone, previewLineChart
        // and btnDetailed visible.
        DeviceCard card = card(450, (byte) 2);
        ChartActivity activity = open(ChartActivity.class, card);
        LineChart preview = loaded(activity, R.id.previewLineChart);
        assertEquals(View.GONE, activity.findViewById(R.id.chart1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnDetailed).getVisibility());
        // Each preview set holds between 101 and 200 entries, so the preview reduces the 450
        // samples rather than plotting them all.
        for (ILineDataSet set : preview.getLineData().getDataSets()) {
            assertTrue(set.getEntryCount() <= 200 && set.getEntryCount() > 100);
        }

        ChartDetailActivity detail = open(ChartDetailActivity.class, card);
        LineChart chart = loaded(detail, R.id.chart1);
        PreviewLineChartDetail block = detail.findViewById(R.id.previewLineChart);
        render(chart);
        render(block);
        // windowX before any drag is the baseline that the later drag must increase.
        float blockStart = (Float) field(block, PreviewLineChartDetail.class, "windowX");

        // Dragging from 80% to 20% of the width pans the chart forward. Its lowest visible x rises
        // above 0, and the detail block's window must move right with it.
        touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() * 0.8f);
        touch(chart, MotionEvent.ACTION_MOVE, chart.getWidth() * 0.2f);
        touch(chart, MotionEvent.ACTION_UP, chart.getWidth() * 0.2f);
        float chartMoved = chart.getLowestVisibleX();
        float blockMoved = (Float) field(block, PreviewLineChartDetail.class, "windowX");
        assertTrue(chartMoved > 0);
        assertTrue(blockMoved > blockStart);

        // Grabbing 5 px inside the window's left edge and dragging right by 30% of the block's
        // width must scroll the chart further than the first drag did.
        touch(block, MotionEvent.ACTION_DOWN, blockMoved + 5);
        touch(block, MotionEvent.ACTION_MOVE, blockMoved + 5 + block.getWidth() * 0.3f);
        render(block);
        assertTrue(chart.getLowestVisibleX() > chartMoved);
    }

    @Test
    public void theTemperatureAndHumidityScreensShowTheirCurves() throws Exception {
        DeviceCard card = card(4, (byte) 3);
        org.junit.Assert.assertArrayEquals(TEMPS, yValues(loaded(open(TempLineChartActivity.class, card), R.id.chart1).getLineData().getDataSetByIndex(0)), 0.001f);
        org.junit.Assert.assertArrayEquals(TEMPS, yValues(loaded(open(TempLineChartDetailedActivity.class, card), R.id.chart1).getLineData().getDataSetByIndex(0)), 0.001f);
        org.junit.Assert.assertArrayEquals(HUMIDITIES, yValues(loaded(open(HumidityLineChartActivity.class, card), R.id.chart1).getLineData().getDataSetByIndex(0)), 0.001f);
        org.junit.Assert.assertArrayEquals(HUMIDITIES, yValues(loaded(open(HumidityLineChartDetailedActivity.class, card), R.id.chart1).getLineData().getDataSetByIndex(0)), 0.001f);
    }

    @Test
    public void theChartScreensSetTheirDataOnTheUiThread() throws Exception {
        DeviceCard card = card(4, (byte) 4);
        // Each screen is only created, so nothing posted to the main looper has run yet.
        for (Class<? extends Activity> screen : Arrays.asList(ChartActivity.class, ChartDetailActivity.class, TempLineChartActivity.class,
                TempLineChartDetailedActivity.class, HumidityLineChartActivity.class, HumidityLineChartDetailedActivity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("KEY_CARD_ITEM_CLICK", card.getId());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
            // the data thread has long read the samples, but the UI thread has not run since
            Thread.sleep(500);
            // Null data after 500 ms shows the screen passes its data to the chart through the
            // main looper and not from the data thread directly.
            assertNull(screen.getSimpleName(), ((LineChart) controller.get().findViewById(R.id.chart1)).getLineData());
            // Finishing the lifecycle and then idling through loaded() shows the posted data does
            // arrive.
            loaded(controller.start().resume().visible().get(), R.id.chart1);
        }
    }

    @Test
    public void aMissingCardOrSettingLeavesTheChartScreensEmpty() throws Exception {
        // The asserted empty settings list is what makes this card count as unconfigured.
        DeviceCard unconfigured = new TagSession().present(new StandInTag(new byte[]{4, 2, 2, 3, 4, 5, 5}), 21);
        assertTrue(unconfigured.listSetting().isEmpty());
        for (Class<? extends Activity> screen : Arrays.asList(TempLineChartActivity.class, TempLineChartDetailedActivity.class,
                HumidityLineChartActivity.class, HumidityLineChartDetailedActivity.class)) {
            // Both an id that matches no card and a card without settings must leave each screen's
            // chart without data.
            for (String id : new String[]{"unknown", unconfigured.getId()}) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("KEY_CARD_ITEM_CLICK", id);
                Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
                assertNull(((LineChart) activity.findViewById(R.id.chart1)).getLineData());
            }
        }
        // On ChartActivity the same card makes the export button toast noTempDataToExcel instead
        // of exporting.
        ChartActivity chart = open(ChartActivity.class, unconfigured);
        chart.findViewById(R.id.btn_temp_to_excel).performClick();
        assertEquals(chart.getString(R.string.noTempDataToExcel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTemperaturePreviewFramesTheWindowTheChartShows() throws Exception {
        TempLineChartActivity activity = open(TempLineChartActivity.class, card(450, (byte) 6));
        PreviewLineChartOnly preview = (PreviewLineChartOnly) loaded(activity, R.id.previewLineChart);
        List<Float> rectWidths = new ArrayList<>();
        // This Canvas subclass records the width of every drawRect call while still drawing it.
        preview.draw(new Canvas(Bitmap.createBitmap(preview.getWidth(), preview.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, android.graphics.Paint paint) {
                rectWidths.add(right - left);
                super.drawRect(left, top, right, bottom, paint);
            }
        });
        // Integer arithmetic: for a width of 1080, 200 * 1080 / 450 = 480. That is a frame whose
        // width is 200 of the 450 samples' share of the preview.
        assertTrue(rectWidths.toString(), rectWidths.contains((float) (200 * preview.getWidth() / 450)));
    }

    @Test
    public void theDetailBlockMovesAChartWhoseFirstSetIsShorter() throws Exception {
        DeviceCard card = card(450, (byte) 7);
        ChartDetailActivity detail = open(ChartDetailActivity.class, card);
        LineChart chart = loaded(detail, R.id.chart1);
        // The first set ends at x 99 while the second runs to 449, so the block's range must not
        // come from the first set alone.
        List<Entry> few = new ArrayList<>();
        List<Entry> many = new ArrayList<>();
        for (int i = 0; i < 450; i++) {
            if (i < 100) {
                few.add(new Entry(i, 5f));
            }
            many.add(new Entry(i, 50f));
        }
        chart.setData(new LineData(new LineDataSet(few, "temperature"), new LineDataSet(many, "humidity")));
        PreviewLineChartDetail block = detail.findViewById(R.id.previewLineChart);
        // Rebinds the block to the replaced data with a window of 200 and the card's first
        // setting.
        block.setPreviewData(chart, 200, card.listSetting().get(0));
        render(block);
        float blockStart = (Float) field(block, PreviewLineChartDetail.class, "windowX");
        touch(block, MotionEvent.ACTION_DOWN, blockStart + 5);
        // Drags from just inside the window to the block's right edge. The chart's lowest visible
        // x must pass 100, beyond anything the first set covers.
        touch(block, MotionEvent.ACTION_MOVE, block.getWidth());
        render(block);
        assertTrue(chart.getLowestVisibleX() > 100);
    }

    @Test
    public void theChartAnimatorMovesItsXPhase() {
        List<Float> phases = new ArrayList<>();
        ChartAnimator[] animator = new ChartAnimator[1];
        // The one-element array lets the listener read the animator that is still being
        // constructed. Each update records the current x phase.
        animator[0] = new ChartAnimator(animation -> phases.add(animator[0].getPhaseX()));
        animator[0].animateX(1000);
        // Advancing the main looper's clock 500 ms into a 1000 ms animation must have produced at
        // least one phase strictly between 0 and 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(phases.toString(), phases.stream().anyMatch(phase -> phase > 0f && phase < 1f));
    }
}
