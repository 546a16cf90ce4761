package com.evvirio.iot.nfctemp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.view.animation.TranslateAnimation;
import com.evvirio.iot.TagSession;
import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.dialog.LoadingDialog;
import com.evvirio.iot.nfctemp.dialog.ConnectTypeSelectDialog;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.device.task.NfcCardTransport;
import com.evvirio.iot.stubs.StandInTag;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // the About tab checks for updates: nothing listens here
        CurApplication.versionUrl = "http://127.0.0.1:9/version.xml";
    }

    /**
     * Runs every task queued on the main looper, so results posted from background work reach the
     * views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tag configured as the form does (limits 2..8 °C, 20..80 %RH) that then logged the samples. */
    private static StandInTag loggedTag(byte last, float[] temperatures) throws Exception {
        // Each test passes a different last byte, so every test works with a card of its own in
        // the shared store.
        StandInTag tag = new StandInTag(new byte[]{4, 6, 2, 3, 4, 5, last});
        TagSession session = new TagSession();
        session.configure(session.present(tag, 22), true);
        // Blocks until the session reports "write finish", so the configuration is on the tag
        // before any samples are logged.
        session.await("write finish");
        tag.logSamples(temperatures, new float[]{50f, 55f, 60f});
        return tag;
    }

    /**
     * Returns the next started activity, trying for up to 200 × 50 ms, about 10 s. It returns null
     * on timeout, so callers assert not null. getNextStartedActivity consumes the intent, so a
     * second call waits for a new start.
     */
    private static Intent awaitStarted(MainActivity main) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
            idle();
        }
        return null;
    }

    /**
     * Builds each row fresh from the adapter and matches with endsWith, because the id view may
     * show more text than the bare card id. It returns -1 when no row matches, which the delete
     * test relies on.
     */
    private static int rowOf(GridView list, String cardId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.card_id)).getText().toString().endsWith(cardId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Polls for up to 100 × 50 ms until the mark image has a drawable resource. It returns 0 if
     * none is ever set, so an assertion against a real drawable fails instead of hanging.
     */
    private static int markOf(GridView list, int row) throws InterruptedException {
        int mark = 0;
        for (int i = 0; i < 100 && mark == 0; i++) {
            Thread.sleep(50);
            idle();
            View view = list.getAdapter().getView(row, null, list);
            mark = shadowOf(((ImageView) view.findViewById(R.id.iv_temp_mark)).getDrawable()).getCreatedFromResId();
        }
        return mark;
    }

    @Test
    public void aPresentedTagIsReadChartedAndListed() throws Exception {
        StandInTag tag = loggedTag((byte) 1, new float[]{4f, 5f, 9.5f});
        // Before any card is read, the list area shows the produce tip.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView tips = main.findViewById(R.id.fragment_produce_tips);
        assertEquals(main.getString(R.string.fragment_produce_tips), tips.getText().toString());
        assertEquals(View.VISIBLE, tips.getVisibility());

        // Sample 9.5 °C is above the 8 °C upper limit set in loggedTag, so the row below must
        // carry temp_abnormal.
        main.onNewIntent(tag.intent());
        Intent chart = awaitStarted(main);
        assertNotNull(chart);
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        String cardId = chart.getStringExtra("KEY_CARD_ITEM_CLICK");
        // Other dialogs may be shown later, so every dialog shown so far is scanned for the
        // loading dialog, not just the latest one.
        boolean readDialogShown = false;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            readDialogShown |= dialog instanceof LoadingDialog;
        }
        assertTrue(readDialogShown);

        GridView list = main.findViewById(R.id.fragment_produce_gv);
        int row = rowOf(list, cardId);
        assertTrue(row >= 0);
        // trim() ignores padding around the waybill text; the number itself comes from the
        // configuration written in loggedTag.
        assertEquals("A-17", ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.waybill_number)).getText().toString().trim());
        assertEquals(R.drawable.temp_abnormal, markOf(list, row));

        // A second activity has to read the card back from storage, which shows it was saved and
        // not only held in the first screen.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView stored = again.findViewById(R.id.fragment_produce_gv);
        row = rowOf(stored, cardId);
        assertTrue(row >= 0);
        stored.performItemClick(stored.getAdapter().getView(row, null, stored), row, row);
        // The started intent is taken from the application's record of started activities.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cardId, opened.getStringExtra("KEY_CARD_ITEM_CLICK"));
    }

    @Test
    public void everyHoldAfterAClosedFormsWriterStopsIsRead() throws Exception {
        StandInTag tag = loggedTag((byte) 4, new float[]{4f, 5f, 6f});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twelve rounds of stop-then-present. The message names the round, so a failure shows
        // which hold went unread.
        for (int hold = 0; hold < 12; hold++) {
            // what the configuration form's onDestroy does with its writer
            NfcCardTransport.getInstance().stop();
            main.onNewIntent(tag.intent());
            assertNotNull("hold " + hold, awaitStarted(main));
        }
    }

    @Test
    public void manageModeDeletesTheSelectedCards() throws Exception {
        StandInTag tag = loggedTag((byte) 2, new float[]{4f, 5f, 6f});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNewIntent(tag.intent());
        String cardId = awaitStarted(main).getStringExtra("KEY_CARD_ITEM_CLICK");
        GridView list = main.findViewById(R.id.fragment_produce_gv);
        // All three samples (4, 5 and 6 °C) lie within 2..8 °C, so the mark is temp_normal.
        assertEquals(R.drawable.temp_normal, markOf(list, rowOf(list, cardId)));

        main.findViewById(R.id.tv_manage).performClick();
        // With nothing selected, delete shows the no-selection notice instead of the confirm
        // dialog.
        main.findViewById(R.id.tv_delete).performClick();
        TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.noSelectTips), notice.getText().toString());

        main.findViewById(R.id.tv_select_all).performClick();
        main.findViewById(R.id.tv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete_sure).performClick();
        // Waits for up to about 5 s for the deleted toast, since the deletion finishes off the
        // main thread.
        for (int i = 0; i < 100 && !main.getString(R.string.CardsDeleted).equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        // The row must be gone from the list, and the hub must return null for the id, so the card
        // is also gone from the store.
        assertEquals(-1, rowOf(list, cardId));
        assertNull(DeviceHub.getManager().findCard(cardId));
    }

    @Test
    public void aTagIsNotReadWhileTheConfigTabShows() throws Exception {
        StandInTag tag = loggedTag((byte) 3, new float[]{4f, 5f, 6f});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_deploy).performClick();
        idle();
        main.onNewIntent(tag.intent());
        // A missing start cannot be polled for, so the test waits a fixed 1.5 s before checking
        // that nothing was started.
        Thread.sleep(1500);
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theConnectionDialogOffersTheDeviceTypesAndKeepsTheChoice() {
        // With the Wi-Fi feature on, the dialog lists two types; NFC is the first row.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fragment_discover_ll_connect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConnectTypeSelectDialog);
        ListView types = dialog.findViewById(R.id.dialog_connect_type_list);
        assertEquals(2, types.getAdapter().getCount());
        assertEquals("NFC", types.getAdapter().getItem(0));
        types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
        assertEquals(CurApplication.CONNECT_TYPE_NFC,
                main.getSharedPreferences("connectType", Context.MODE_PRIVATE).getInt("connectType", -1));
    }

    /**
     * Reads the private mToXValue of the indicator's current TranslateAnimation by reflection,
     * which gives the x the indicator is moving to. It depends on that framework field name and
     * fails if the view has no animation.
     */
    private static float indicatorEnd(ImageView scrollbar) throws Exception {
        java.lang.reflect.Field to = TranslateAnimation.class.getDeclaredField("mToXValue");
        to.setAccessible(true);
        return to.getFloat(scrollbar.getAnimation());
    }

    @Test
    public void theTabIndicatorStaysOnThePageWhileASwipeStarts() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView scrollbar = main.findViewById(R.id.scrollbar);
        main.findViewById(R.id.ll_us).performClick();
        idle();
        float third = indicatorEnd(scrollbar);
        // Tapping the third tab moves the indicator right, so its target x is positive.
        assertTrue(third > 0);

        ViewPager pager = main.findViewById(R.id.viewPager);
        long now = SystemClock.uptimeMillis();
        // A down at 80 % of the pager's width, then moves to 50 % and 40 %, gives a leftward drag
        // that starts a swipe without finishing it. All events share one timestamp.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 8}, {MotionEvent.ACTION_MOVE, 5}, {MotionEvent.ACTION_MOVE, 4}}) {
            MotionEvent event = MotionEvent.obtain(now, now, step[0], pager.getWidth() * step[1] / 10f, pager.getHeight() / 2f, 0);
            pager.dispatchTouchEvent(event);
            event.recycle();
        }
        // The indicator's target must not move while the swipe has only started; 0.01 allows for
        // float rounding.
        assertEquals(third, indicatorEnd(scrollbar), 0.01f);
    }
}
