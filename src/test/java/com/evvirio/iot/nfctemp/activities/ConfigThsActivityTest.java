/*
 * Robolectric tests for ConfigThsActivity. The form saves a configuration as a file under
 * NFCTempHumidity in the cache dir, named after the waybill, and writes it to a tag delivered
 * through onNewIntent. filledForm types every required field. A test then clicks tvMake_card and
 * idles the main looper before checking the saved file, the history fragment's list, or the
 * dialogs a tag write shows. The click must come before the tag intent, which is how the form is
 * armed to write. Tag writes finish on other threads, so dialogView polls the latest dialog until
 * it shows the expected view.
 */
package com.evvirio.iot.nfctemp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.evvirio.iot.TagSession;
import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.activities.barcode.BarcodeScannerActivity;
import com.evvirio.iot.nfctemp.fragments.FragmentConfigHistory;
import com.evvirio.iot.nfctemp.mode.ThSetting;
import com.evvirio.iot.nfctemp.utils.ConnectManager;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.stubs.StandInTag;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigThsActivityTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * setText bypasses key events but still notifies the field's TextWatchers as typing would.
     */
    private static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static String text(Activity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** Fills the fields a user must fill, with the number fields' layout defaults kept. */
    private static ConfigThsActivity filledForm(String waybill) {
        // setup() runs the lifecycle up to visible, so every field is laid out and holds its
        // layout default before typing.
        ConfigThsActivity form = Robolectric.buildActivity(ConfigThsActivity.class).setup().get();
        type(form, R.id.etWaybillNB, waybill);
        type(form, R.id.et_company_name, "Cold Chain Ltd");
        type(form, R.id.et_service_id, "S-1");
        type(form, R.id.et_user_id, "U-1");
        type(form, R.id.etSend_addr, "Dock 4");
        type(form, R.id.etReceipt_addr, "Store 9");
        type(form, R.id.etDelay_time, "15");
        // The tag-writing test reads this 6 back as the written setting's low limit.
        type(form, R.id.etMax_temp, "6");
        return form;
    }

    private static File saved(Activity form, String waybill) {
        return new File(form.getCacheDir(), "NFCTempHumidity/" + waybill);
    }

    /** Waits for the SDK's threads until the latest dialog shows the view. */
    private static TextView dialogView(int id) throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 s. The dialog must be showing and contain the
        // view, because the latest dialog may be an earlier one, such as the overwrite prompt,
        // that lacks it.
        for (int i = 0; i < 200; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog.findViewById(id);
            }
            Thread.sleep(50);
            idle();
        }
        throw new AssertionError("no dialog with view " + id);
    }

    @Test
    public void aSavedConfigurationIsListedAndReopensWithEveryField() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FragmentConfigHistory history = new FragmentConfigHistory();
        // commitNow attaches the fragment at once, so its list view exists before the form saves.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commitNow();

        // The two boxes are unchecked so the test can check that false values survive saving and
        // reopening.
        ConfigThsActivity form = filledForm("W-100");
        ((CheckBox) form.findViewById(R.id.cbStopBtn)).setChecked(false);
        ((CheckBox) form.findViewById(R.id.cbHumidity)).setChecked(false);
        form.findViewById(R.id.tvMake_card).performClick();
        idle();
        assertTrue(saved(form, "W-100").exists());

        ListView list = history.getView().findViewById(R.id.configList);
        int row = -1;
        // Scans every row for the file named W-100. If several match, the last one wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((File) list.getAdapter().getItem(i)).getName().equals("W-100")) {
                row = i;
            }
        }
        assertTrue(row >= 0);
        android.view.View rowView = list.getAdapter().getView(row, null, list);
        assertEquals("Dock 4", ((TextView) rowView.findViewById(R.id.tv_ship_addr)).getText().toString());
        assertEquals("Store 9", ((TextView) rowView.findViewById(R.id.tv_receipt_addr)).getText().toString());

        // Clicking the row starts a ConfigThsActivity, and its intent is taken from the host's
        // started activities to rebuild the form.
        list.performItemClick(rowView, row, row);
        Intent reopen = shadowOf(host).getNextStartedActivity();
        ConfigThsActivity restored = Robolectric.buildActivity(ConfigThsActivity.class, reopen).setup().get();
        assertEquals("W-100", text(restored, R.id.etWaybillNB));
        assertEquals("Cold Chain Ltd", text(restored, R.id.et_company_name));
        assertEquals("S-1", text(restored, R.id.et_service_id));
        assertEquals("Dock 4", text(restored, R.id.etSend_addr));
        assertEquals("Store 9", text(restored, R.id.etReceipt_addr));
        assertEquals("15", text(restored, R.id.etDelay_time));
        // The max temperature comes back as "6.0", not the typed "6", so it is stored as a number
        // and formatted back.
        assertEquals("6.0", text(restored, R.id.etMax_temp));
        assertFalse(((CheckBox) restored.findViewById(R.id.cbStopBtn)).isChecked());
        assertFalse(((CheckBox) restored.findViewById(R.id.cbHumidity)).isChecked());
        // With humidity unchecked, the restored form hides the humidity block.
        assertEquals(android.view.View.GONE, restored.findViewById(R.id.ll_humidity).getVisibility());
    }

    @Test
    public void anInvalidFormIsNotSaved() {
        // Two faults at once: an empty waybill, and a min temperature of 9 above the max of 6.
        ConfigThsActivity form = filledForm("");
        type(form, R.id.etMin_temp, "9");
        form.findViewById(R.id.tvMake_card).performClick();
        idle();
        assertEquals(form.getString(R.string.noNullTips), ((EditText) form.findViewById(R.id.etWaybillNB)).getError().toString());
        assertNotNull(((EditText) form.findViewById(R.id.etMin_temp)).getError());
        // Passes if the save folder is absent or empty, so no configuration file was written.
        assertFalse(new File(form.getCacheDir(), "NFCTempHumidity").exists() && new File(form.getCacheDir(), "NFCTempHumidity").list().length > 0);
        // No dialog means the form was not armed for a tag either.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void anArmedFormWritesTheTagAndAsksBeforeOverwriting() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 4, 2, 3, 4, 5, 1});
        ConfigThsActivity form = filledForm("W-300");
        form.findViewById(R.id.tvMake_card).performClick();
        idle();
        // The tag arrives as a new intent after the form is armed; the success dialog then shows
        // its title.
        form.onNewIntent(tag.intent());
        assertEquals(form.getString(R.string.successConfig), dialogView(R.id.tvConfigSucceedTitle).getText().toString());
        dialogView(R.id.tvDialogKnow).performClick();

        // A fresh TagSession reads the tag back, so the assertions check what was written rather
        // than the form's state.
        CardSetting written = new TagSession().present(tag, 21).listSetting().get(0);
        assertEquals(6f, written.getLowLimit(), 0.01f);
        assertEquals(2f, written.getHighLimit(), 0.01f);
        // The interval 5 is not typed by filledForm, so it comes from the form's defaults, as do
        // the high limit 2 and the count 15 checked beside it.
        assertEquals(5, written.getSampleInterval());
        assertEquals(15, written.getCount());

        // The same tag already holds a configuration, so the second write must first be confirmed
        // with dailog_tv_ok before the success dialog appears.
        ConfigThsActivity second = filledForm("W-301");
        type(second, R.id.etMax_temp, "7");
        second.findViewById(R.id.tvMake_card).performClick();
        idle();
        second.onNewIntent(tag.intent());
        dialogView(R.id.dailog_tv_ok).performClick();
        dialogView(R.id.tvConfigSucceedTitle);
        // A low limit of 7 proves the second configuration replaced the first.
        assertEquals(7f, new TagSession().present(tag, 21).listSetting().get(0).getLowLimit(), 0.01f);
    }

    @Test
    public void aScannedBarcodeFillsTheWaybillNumber() {
        ActivityController<ConfigThsActivity> controller = Robolectric.buildActivity(ConfigThsActivity.class).setup();
        ConfigThsActivity form = controller.get();
        form.findViewById(R.id.btnScanBarCode).performClick();
        // Clicking scan asks for CAMERA first.
        ShadowActivity.PermissionsRequest asked = shadowOf(form).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Robolectric records the permission request as a started activity, and it must be
        // consumed here so the next one taken is the scanner intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
        form.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(form).getNextStartedActivityForResult().intent;
        BarcodeScannerActivity scanner = Robolectric.buildActivity(BarcodeScannerActivity.class, scan).setup().get();
        // A handled result finishes the scanner, and its result code and intent are then passed
        // back to the form.
        scanner.handleResult(new Result("W-200", null, null, BarcodeFormat.CODE_128));
        assertTrue(scanner.isFinishing());
        shadowOf(form).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertEquals("W-200", text(form, R.id.etWaybillNB));
    }

    @Test
    public void theDelayAndTheSamplingTimesAreCheckedAndSaved() throws Exception {
        ConfigThsActivity negativeDelay = filledForm("W-400");
        // A negative delay fails validation, so no file is saved.
        type(negativeDelay, R.id.etDelay_time, "-5");
        negativeDelay.findViewById(R.id.tvMake_card).performClick();
        idle();
        assertFalse(saved(negativeDelay, "W-400").exists());

        // With regular stopping checked, the sampling count is validated and saved as typed. 1000
        // is accepted and 600000 is rejected.
        ConfigThsActivity regularStop = filledForm("W-401");
        ((CheckBox) regularStop.findViewById(R.id.cb_stop_regular)).setChecked(true);
        type(regularStop, R.id.etSamplingTimes, "1000");
        regularStop.findViewById(R.id.tvMake_card).performClick();
        idle();
        // The saved file is the JSON that ThSetting parses back.
        String json = new String(Files.readAllBytes(saved(regularStop, "W-401").toPath()), "UTF-8");
        assertEquals(1000, ThSetting.fromJson(json).getSamplingTime());

        ConfigThsActivity tooMany = filledForm("W-402");
        ((CheckBox) tooMany.findViewById(R.id.cb_stop_regular)).setChecked(true);
        type(tooMany, R.id.etSamplingTimes, "600000");
        tooMany.findViewById(R.id.tvMake_card).performClick();
        idle();
        assertFalse(saved(tooMany, "W-402").exists());
    }

    @Test
    public void aTagThatCannotBeOpenedForWritingShowsTheFailure() throws Exception {
        ConfigThsActivity form = filledForm("W-403");
        form.findViewById(R.id.tvMake_card).performClick();
        idle();
        // another screen has turned the reader back to reading
        ConnectManager.getInstance().getCurrentReader().setTimeout(21);
        // The reader's timeout has been changed since arming, and this tag's write must then end
        // with the failure title in the same title view.
        form.onNewIntent(new StandInTag(new byte[]{4, 4, 2, 3, 4, 5, 2}).intent());
        assertEquals(form.getString(R.string.configFailedTitle), dialogView(R.id.tvConfigSucceedTitle).getText().toString());
    }
}
