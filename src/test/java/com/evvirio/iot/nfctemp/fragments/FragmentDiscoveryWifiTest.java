/*
 * Tests the Wi-Fi reader flow with a faked Wi-Fi manager whose scan results contain one reader
 * network. System properties point the app's reader address at a local port. One test stores WIFI
 * as the connection type and expects the reader list on startup. The other puts a logged tag on a
 * StandInReader, picks Wi-Fi and that reader, expects the chart for the read card with its logged
 * temperatures, then closes the reader and waits for the disconnected dialog.
 */
package com.evvirio.iot.nfctemp.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.evvirio.iot.TagSession;
import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.activities.ChartActivity;
import com.evvirio.iot.nfctemp.activities.MainActivity;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.dialog.ConnectTypeDialog;
import com.evvirio.iot.nfctemp.dialog.ConnectTypeSelectDialog;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.stubs.StandInReader;
import com.evvirio.iot.stubs.StandInTag;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class FragmentDiscoveryWifiTest {
    private static final String READER = "WNFCRead-01";

    /**
     * Returns the latest dialog once it is of the given type and showing, trying for up to 300 ×
     * 50 ms, about 15 s, and throws if it never appears.
     */
    private static <T extends Dialog> T awaitDialog(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void pick(Dialog dialog, String row) {
        ListView list = dialog.findViewById(R.id.dialog_connect_type_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by their adapter item, so the text must match exactly; a missing
            // row throws instead of clicking nothing.
            if (row.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + row);
    }

    /** A phone with Wi-Fi that sees the reader's network; the app's reader address points at the port. */
    private static WifiManager readerInScanResults(int port) {
        // The host and port are set before the activity is built, so the app picks them up when it
        // connects.
        System.setProperty("evvirio.reader.host", "127.0.0.1");
        System.setProperty("evvirio.reader.port", String.valueOf(port));
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ScanResult network = new ScanResult();
        network.SSID = READER;
        // A single scan result named READER, so the reader list has exactly one row.
        shadowOf(wifi).setScanResults(Collections.singletonList(network));
        return wifi;
    }

    @Test
    public void aStartWithWifiStoredLooksForReaders() throws Exception {
        CurApplication.versionUrl = "http://127.0.0.1:9/version.xml";
        // needReconnect, together with WIFI stored, makes startup go straight to the reader
        // search.
        CurApplication.needReconnect = true;
        // Port 9 is enough here, since this test only checks the list and never reads from the
        // reader.
        readerInScanResults(9);
        RuntimeEnvironment.getApplication().getSharedPreferences("connectType", Context.MODE_PRIVATE)
                .edit().putInt("connectType", CurApplication.CONNECT_TYPE_WIFI).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ListView readers = awaitDialog(ConnectTypeDialog.class).findViewById(R.id.dialog_connect_type_list);
        assertEquals(READER, readers.getAdapter().getItem(0));
    }

    @Test
    public void aCardOnThePickedReaderIsReadAndLosingTheReaderIsShown() throws Exception {
        CurApplication.versionUrl = "http://127.0.0.1:9/version.xml";
        StandInTag tag = new StandInTag(new byte[]{4, 8, 2, 3, 4, 5, 1});
        TagSession session = new TagSession();
        // The tag is configured and logged as in MainActivityTest, so the reader serves a card
        // that has samples.
        session.configure(session.present(tag, 22), true);
        session.await("write finish");
        tag.logSamples(new float[]{4.5f, 6f, 7.25f}, new float[]{40f, 50f, 60f});

        StandInReader reader = new StandInReader();
        reader.putOn(tag);
        WifiManager wifi = readerInScanResults(reader.port());
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // The phone reports the reader's network as joined; WifiInfo returns SSIDs wrapped in
        // double quotes, so the quotes are added.
        shadowOf(joined).setSSID("\"" + READER + "\"");
        shadowOf(wifi).setConnectionInfo(joined);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fragment_discover_ll_connect).performClick();
        pick(awaitDialog(ConnectTypeSelectDialog.class), "WIFI");
        pick(awaitDialog(ConnectTypeDialog.class), READER);

        Intent chart = null;
        // Polls for up to about 20 s, because the card is read over the socket before the chart
        // starts.
        for (int i = 0; i < 400 && chart == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            chart = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(ChartActivity.class.getName(), chart.getComponent().getClassName());
        String cardId = chart.getStringExtra("KEY_CARD_ITEM_CLICK");
        // The first setting's sensor values must equal the logged temperatures, so the read went
        // all the way through the reader.
        assertArrayEquals(new float[]{4.5f, 6f, 7.25f},
                DeviceHub.getManager().findCard(cardId).listSetting().get(0).getSensorData().getValues(), 0.001f);

        // Closing the reader drops the connection, which the app must show as the
        // wifi_disconnected dialog.
        reader.close();
        for (int i = 0; i < 400; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Only the latest dialog is checked, so the disconnect dialog must be the last one
            // shown.
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
            if (title != null && title.getText().toString().equals(main.getString(R.string.wifi_disconnected))) {
                return;
            }
        }
        throw new AssertionError("no disconnect dialog");
    }
}
