/*
 * Robolectric tests for exporting recorded samples. ChartActivity writes a CSV to "T&H
 * IoT/<id>/<id>Records.csv" in external storage. The temperature and humidity screens write .xls
 * workbooks to "NFCTempRecordLabel/<id>/" named from the waybill A-17 and a label string, once
 * WRITE_EXTERNAL_STORAGE is granted. Files are written off the main thread, so written() polls
 * until a file has content, and time() rebuilds each sample's expected time stamp from the card's
 * setting. The last test makes each target path a folder so that the write fails and checks that
 * the failure toast follows.
 */
package com.evvirio.iot.nfctemp.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import com.evvirio.iot.TagSession;
import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.stubs.StandInTag;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import jxl.Sheet;
import jxl.Workbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private static final float[] TEMPS = {5.5f, 7.0f, 9.0f};
    private static final float[] HUMIDITIES = {45f, 50f, 81f};

    private static DeviceCard card(byte last, float[] temps, float[] humidities) throws Exception {
        return new TagSession().recordedCard(new StandInTag(new byte[]{4, 3, 2, 3, 4, 5, last}), temps, humidities);
    }

    /**
     * Opens the screen for the card, clicks the export button and idles the main looper so the
     * click's posted work runs.
     */
    private static Activity click(Class<? extends Activity> screen, DeviceCard card, int button) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("KEY_CARD_ITEM_CLICK", card.getId());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Waits up to 100 × 50 ms for the file to have content, then another 200 ms so the writer can
     * finish. It does not fail on timeout; the read that follows does.
     */
    private static File written(String path) throws InterruptedException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        return file;
    }

    /**
     * Sample n is n × interval minutes after the start. With an interval of 5, sample 2 is 10
     * minutes later, formatted yyyy-MM-dd HH:mm in the default time zone.
     */
    private static String time(CardSetting setting, int sample) {
        // minutes is a long, so minutes * 60000 is computed in long arithmetic and cannot overflow
        // int.
        long minutes = (long) sample * setting.getSampleInterval();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(setting.getStartTime().getTime() + minutes * 60000));
    }

    @Test
    public void theChartScreenExportsTheSamplesAsCsv() throws Exception {
        DeviceCard card = card((byte) 1, TEMPS, HUMIDITIES);
        click(ChartActivity.class, card, R.id.btn_temp_to_excel);
        List<String> lines = Files.readAllLines(written("T&H IoT/" + card.getId() + "/" + card.getId() + "Records.csv").toPath());
        CardSetting setting = card.listSetting().get(0);
        assertEquals("Position,Time,Temp,RH", lines.get(0));
        // A header plus one line per sample: three samples give four lines.
        assertEquals(4, lines.size());
        // Position is 1-based, followed by time, temperature and humidity. The humidity has no
        // decimals and the line ends with a comma.
        assertEquals("1," + time(setting, 0) + ",5.5,45,", lines.get(1));
        assertEquals("3," + time(setting, 2) + ",9.0,81,", lines.get(3));

        DeviceCard temperatureOnly = card((byte) 2, TEMPS, null);
        click(ChartActivity.class, temperatureOnly, R.id.btn_temp_to_excel);
        lines = Files.readAllLines(written("T&H IoT/" + temperatureOnly.getId() + "/" + temperatureOnly.getId() + "Records.csv").toPath());
        assertEquals("2," + time(temperatureOnly.listSetting().get(0), 1) + ",7.0,N/A", lines.get(2));
    }

    @Test
    public void aCardWithoutSamplesExportsNothing() throws Exception {
        DeviceCard card = card((byte) 3, new float[0], new float[0]);
        Activity activity = click(ChartActivity.class, card, R.id.btn_temp_to_excel);
        assertEquals(activity.getString(R.string.noTempDataToExcel), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        // 300 ms later the card's export folder still does not exist, so nothing was started in
        // the background.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "T&H IoT/" + card.getId()).exists());
    }

    @Test
    public void theTemperatureAndHumidityScreensExportWorkbooks() throws Exception {
        DeviceCard card = card((byte) 4, TEMPS, HUMIDITIES);
        CardSetting setting = card.listSetting().get(0);
        Activity activity = click(TempLineChartActivity.class, card, R.id.btn_temp_to_excel);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // The permission is granted both in the shadow application and through the callback, so
        // the screen's own permission check passes when it writes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The name joins the waybill A-17 and the tempData string.
        File temperatures = written("NFCTempRecordLabel/" + card.getId() + "/A-17" + activity.getString(R.string.tempData) + ".xls");
        Sheet sheet = Workbook.getWorkbook(temperatures).getSheet(0);
        assertEquals(4, sheet.getRows());
        // getCell takes column then row. Row 2 is sample 1: position "2", "7.0°C", and its time
        // stamp.
        assertEquals("2", sheet.getCell(0, 2).getContents());
        assertEquals("7.0°C", sheet.getCell(1, 2).getContents());
        assertEquals(time(setting, 1), sheet.getCell(2, 2).getContents());

        // Permission is already granted, so the humidity export writes without another request.
        click(HumidityLineChartActivity.class, card, R.id.btn_humidity_to_excel);
        File humidities = written("NFCTempRecordLabel/" + card.getId() + "/A-17" + activity.getString(R.string.humidityData) + ".xls");
        sheet = Workbook.getWorkbook(humidities).getSheet(0);
        // Only the leading 81 is checked, so any unit suffix after the value passes.
        assertTrue(sheet.getCell(1, 3).getContents(), sheet.getCell(1, 3).getContents().startsWith("81"));
        assertEquals(time(setting, 2), sheet.getCell(2, 3).getContents());
    }

    /**
     * Polls up to 100 × 50 ms, idling the main looper, until some toast has been shown.
     */
    private static String toastAfterExport() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anExportWhoseFileCannotBeWrittenSaysSo() throws Exception {
        DeviceCard card = card((byte) 5, TEMPS, HUMIDITIES);
        // a folder stands where each export's file goes
        assertTrue(new File(Environment.getExternalStorageDirectory(), "T&H IoT/" + card.getId() + "/" + card.getId() + "Records.csv").mkdirs());
        Activity chart = click(ChartActivity.class, card, R.id.btn_temp_to_excel);
        assertEquals(chart.getString(R.string.exportFailed), toastAfterExport());

        // Clears the first toast so the second poll waits for a new one.
        ShadowToast.reset();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "NFCTempRecordLabel/" + card.getId() + "/A-17" + chart.getString(R.string.tempData) + ".xls").mkdirs());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(TempLineChartActivity.class, card, R.id.btn_temp_to_excel);
        assertEquals(chart.getString(R.string.exportFailed), toastAfterExport());
    }
}
