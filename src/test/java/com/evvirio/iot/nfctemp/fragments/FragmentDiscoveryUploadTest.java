package com.evvirio.iot.nfctemp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import com.evvirio.iot.TagSession;
import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.activities.MainActivity;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.stubs.StandInServer;
import com.evvirio.iot.stubs.StandInTag;
import com.google.gson.JsonObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FragmentDiscoveryUploadTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        CurApplication.versionUrl = server.url("/version.xml");
        CurApplication.humidityUploadUrl = server.url("/api/humiture");
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Humidities match the temperatures one for one, so an empty temperature array gives a card
     * with no samples at all.
     */
    private static DeviceCard card(byte last, float[] temperatures) throws Exception {
        float[] humidities = new float[temperatures.length];
        java.util.Arrays.fill(humidities, 60f);
        return new TagSession().recordedCard(new StandInTag(new byte[]{4, 7, 2, 3, 4, 5, last}), temperatures, humidities);
    }

    /** Selects the cards' rows in manage mode, uploads them as the user, and returns the result dialog's title. */
    private static String upload(MainActivity main, String user, String address, DeviceCard... cards) throws Exception {
        main.findViewById(R.id.tv_manage).performClick();
        GridView list = main.findViewById(R.id.fragment_produce_gv);
        for (DeviceCard card : cards) {
            // Every row whose id ends with the card's id is clicked. Clicking toggles selection in
            // manage mode, so each card's id must match a single row.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView id = list.getAdapter().getView(i, null, list).findViewById(R.id.card_id);
                if (id.getText().toString().endsWith(card.getId())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        main.findViewById(R.id.tv_upload).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // A null address leaves the form's own address in place.
        if (address != null) {
            ((EditText) form.findViewById(R.id.upload_address)).setText(address);
        }
        ((EditText) form.findViewById(R.id.upload_username)).setText(user);
        form.findViewById(R.id.upload_commit).performClick();
        // Polls for up to about 10 s for a showing dialog whose config_state_title has text, and
        // throws if none appears.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView title = shown.findViewById(R.id.config_state_title);
            if (shown.isShowing() && title != null && title.getText().length() > 0) {
                return title.getText().toString();
            }
        }
        throw new AssertionError("no upload result");
    }

    @Test
    public void theSelectedCardsAreUploadedOneRecordEach() throws Exception {
        DeviceCard first = card((byte) 1, new float[]{4f, 9f, 6f});
        DeviceCard second = card((byte) 2, new float[]{3f, 5f});
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_manage).performClick();
        // With nothing selected, upload shows the no-selection notice.
        main.findViewById(R.id.tv_upload).performClick();
        TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.noSelectTips), notice.getText().toString());
        main.findViewById(R.id.tv_cancel2).performClick();

        assertEquals(main.getString(R.string.upload_success), upload(main, "inspector", null, first, second));
        // One request per selected card: two cards give two uploads.
        assertEquals(2, server.uploads().size());
        for (JsonObject body : server.uploads()) {
            assertEquals("inspector", body.get("username").getAsString());
            JsonObject conf = body.getAsJsonObject("conf");
            JsonObject record = body.getAsJsonObject("record");
            assertEquals(conf.get("tag").getAsString(), record.get("tag").getAsString());
            assertEquals(8, conf.get("temUpperLimit").getAsInt());
            assertEquals(2, conf.get("temLowerLimit").getAsInt());
            assertEquals(80, conf.get("humUpperLimit").getAsInt());
            assertEquals("A-17", conf.get("barCode").getAsString());
            // Requests may arrive in any order, so each body is matched to its card by its tag.
            boolean isFirst = conf.get("tag").getAsString().equals(first.getId());
            assertTrue(isFirst || conf.get("tag").getAsString().equals(second.getId()));
            // The first card has samples {4, 9, 6}, giving temMax 9, temMin 4 and tems[1] = 9. The
            // second has {3, 5}, giving 5, 3 and 5. Only the first card goes above the 8 upper
            // limit, and only it expects a nonzero cumTemMax.
            assertEquals(isFirst ? 3 : 2, body.getAsJsonArray("tems").size());
            assertEquals(isFirst ? 9f : 5f, record.get("temMax").getAsFloat(), 0.01f);
            assertEquals(isFirst ? 4f : 3f, record.get("temMin").getAsFloat(), 0.01f);
            assertEquals(isFirst ? 5 : 0, record.get("cumTemMax").getAsInt());
            assertEquals(isFirst ? 9f : 5f, body.getAsJsonArray("tems").get(1).getAsFloat(), 0.01f);
        }
    }

    @Test
    public void aRejectedUploadAndAnUnreachableServerShowTheFailure() throws Exception {
        // A card with no samples at all; its upload must end in the failure title.
        DeviceCard empty = card((byte) 3, new float[0]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.upload_fail), upload(main, "inspector", null, empty));
        main.findViewById(R.id.tv_cancel2).performClick();
        DeviceCard full = card((byte) 4, new float[]{5f});
        // A fresh screen starts the second upload from an empty selection.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Nothing accepts the request at this address, so the upload fails without reaching the
        // server.
        assertEquals(main.getString(R.string.upload_fail), upload(main, "inspector", "http://127.0.0.1:9/api/humiture", full));
    }
}
