package com.evvirio.iot.nfctemp.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.activities.HelpActivity;
import com.evvirio.iot.nfctemp.activities.HelpDetailsConfigActivity;
import com.evvirio.iot.nfctemp.activities.HelpDetailsFindExcelActivity;
import com.evvirio.iot.nfctemp.activities.HelpDetailsHardwareActivity;
import com.evvirio.iot.nfctemp.activities.HelpDetailsReadDataActivity;
import com.evvirio.iot.nfctemp.activities.HelpDetailsReadDataWifiActivity;
import com.evvirio.iot.nfctemp.activities.HelpDetailsTHChartActivity;
import com.evvirio.iot.nfctemp.base.CurApplication;
import com.evvirio.iot.nfctemp.dialog.NFCPositionDialog;
import com.evvirio.iot.nfctemp.mode.NFCLocal;
import com.evvirio.iot.nfctemp.utils.DeviceInfo;
import com.evvirio.iot.stubs.StandInServer;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FragmentAboutTest {
    /**
     * A new server per test, closed in tearDown, so one test's offers never reach another.
     */
    private StandInServer server;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer();
        // The version URL is static, so it is set before any fragment is created.
        CurApplication.versionUrl = server.url("/version.xml");
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private FragmentAbout open() {
        FragmentAbout about = new FragmentAbout();
        // commitNow adds the fragment at once, so getView is usable when this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, about).commitNow();
        return about;
    }

    /**
     * Polls for up to 200 × 50 ms, then asserts, so a timeout reports the last text seen.
     */
    private static void awaitText(TextView view, String text) throws InterruptedException {
        for (int i = 0; i < 200 && !view.getText().toString().equals(text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void theTabChecksTheVersionAndTheUpdateRowInstallsANewerOne() throws Exception {
        // With version "1.0" offered, the tab shows the current_new text.
        server.offer("1.0", 1, new byte[0]);
        TextView info = open().getView().findViewById(R.id.update_infor);
        awaitText(info, host.getString(R.string.current_new));

        byte[] apk = {'P', 'K', 3, 4, 1, 2};
        server.offer("1.1", 2, apk);
        // A new fragment is opened because the version is checked when the fragment opens, not
        // again on the old one.
        FragmentAbout about = open();
        awaitText((TextView) about.getView().findViewById(R.id.update_infor), "New version: 1.1");

        about.getView().findViewById(R.id.verBtn).performClick();
        Intent install = null;
        // Polls for up to about 10 s for the install intent, since downloading the package
        // finishes in the background.
        for (int i = 0; i < 200 && install == null; i++) {
            Thread.sleep(50);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The downloaded bytes must match the offered ones exactly, saved as update.apk in the
        // files directory.
        assertArrayEquals(apk, Files.readAllBytes(new File(host.getFilesDir(), "update.apk").toPath()));
    }

    @Test
    public void theUpdateRowSaysWhenTheAppIsUpToDate() throws Exception {
        server.offer("1.0", 1, new byte[0]);
        open().getView().findViewById(R.id.verBtn).performClick();
        // Waits for any toast at all, then checks that it is the up-to-date text.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(host.getString(R.string.current_new), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachHelpRowOpensItsPage() {
        open().getView().findViewById(R.id.useBtn).performClick();
        Intent help = shadowOf(host).getNextStartedActivity();
        // The help list is built from the intent that the row actually started.
        HelpActivity list = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        // rows and pages are parallel arrays: the row at index i must open the page at index i.
        int[] rows = {R.id.how_read_thdata, R.id.how_read_thdata_wifi, R.id.how_thchart, R.id.how_config, R.id.how_find_excel, R.id.how_use_hardware};
        Class<?>[] pages = {HelpDetailsReadDataActivity.class, HelpDetailsReadDataWifiActivity.class, HelpDetailsTHChartActivity.class,
                HelpDetailsConfigActivity.class, HelpDetailsFindExcelActivity.class, HelpDetailsHardwareActivity.class};
        for (int i = 0; i < rows.length; i++) {
            list.findViewById(rows[i]).performClick();
            Intent page = shadowOf(list).getNextStartedActivity();
            assertEquals(pages[i].getName(), page.getComponent().getClassName());
            android.app.Activity shown = Robolectric.buildActivity((Class<? extends android.app.Activity>) pages[i], page).setup().get();
            // Every help page carries the same useHelp toolbar title.
            assertEquals(list.getString(R.string.useHelp), ((TextView) shown.findViewById(R.id.tool_bar_tv_title)).getText().toString());
        }
    }

    @Test
    public void theNfcRowShowsTheAntennaOfAKnownPhoneOnly() {
        FragmentAbout about = open();
        about.getView().findViewById(R.id.NfcTagBtn).performClick();
        // No NFCLocal row matches this phone yet, so the row shows the no-NFC toast.
        assertEquals(host.getString(R.string.noNfcTips), ShadowToast.getTextOfLatestToast());

        CurApplication.getDaoSession(host).getNFCLocalDao()
                .insert(new NFCLocal(null, DeviceInfo.getManufacturer(), DeviceInfo.getModel(), 50, 30));
        about.getView().findViewById(R.id.NfcTagBtn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof NFCPositionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
