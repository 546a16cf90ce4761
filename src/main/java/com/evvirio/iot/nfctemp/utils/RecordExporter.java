/*
 * Exports the samples of a card's first setting to a CSV file at T&H IoT/<card id>/<card
 * id>Records.csv under external storage. There is one line per temperature value, giving its
 * position, time, temperature and RH. exportCardRecords gathers the arrays, start time and
 * interval, buildCsvLines formats them, and writeLines writes the file. The lazily built singleton
 * also prepares three jxl cell formats when it is constructed.
 */
package com.evvirio.iot.nfctemp.utils;

import android.os.Environment;

import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WriteException;

import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.SensorData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecordExporter {

    private static RecordExporter instance;

    WritableFont tempTable = null;
    WritableCellFormat tempWriter = null;

    WritableFont rhTable = null;
    WritableCellFormat rhWriter = null;

    WritableFont dataTable = null;
    WritableCellFormat dataWriter = null;

    final String dataCharset = "UTF-8";
    final String fallbackCharset = "GBK";

    private RecordExporter() {
        initTables();
    }

    /**
     * The lock is taken only while instance is still null, and the second check inside it stops
     * two threads from both constructing an instance.
     */
    public static RecordExporter getInstance() {
        // create singleton instance
        if (instance == null) {
            synchronized (RecordExporter.class) {
                if (instance == null) {
                    instance = new RecordExporter();
                }
            }
        }
        return instance;
    }

    /**
     * A WriteException stops setup midway, leaving the later fields null. It is only
     * printed.
     */
    public void initTables() {
        try {
            tempTable = new WritableFont(WritableFont.ARIAL, 14, WritableFont.BOLD);
            tempTable.setColour(Colour.LIGHT_TURQUOISE);
            tempWriter = new WritableCellFormat(tempTable);
            tempWriter.setAlignment(Alignment.CENTRE);
            tempWriter.setBorder(Border.ALL, BorderLineStyle.THIN);
            tempWriter.setBackground(Colour.GRAY_25);

            rhTable = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
            rhWriter = new WritableCellFormat(rhTable);
            rhWriter.setAlignment(Alignment.CENTRE);
            rhWriter.setBorder(Border.ALL, BorderLineStyle.THIN);
            rhWriter.setBackground(Colour.LIGHT_TURQUOISE);

            dataTable = new WritableFont(WritableFont.ARIAL, 12);
            dataWriter = new WritableCellFormat(dataTable);
            dataWriter.setBorder(Border.ALL, BorderLineStyle.THIN);
        } catch (WriteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for a null card, when creating the file throws IOException or when writing it
     * fails. Only the first setting is used.
     */
    public boolean exportCardRecords(DeviceCard card) {
        boolean result = false;
        if (card == null) {
            return result;
        }

        // Only the first setting is exported. Its values array sets the row count, and its
        // calibration array supplies the RH column.
        CardSetting cardSetting = card.listSetting().get(0);
        SensorData thValues = cardSetting.getSensorData();
        float[] tempRecords = thValues.getValues();
        float[] rhRecords = thValues.getCalibration();
        // Epoch milliseconds of the first sample; each row's time is offset from it.
        long startTime = cardSetting.getStartTime().getTime();

        // get file to be saved
        File appDir = FileUtils.getOrCreateDir(Environment.getExternalStorageDirectory(), "T&H IoT");
        File cardDir = FileUtils.getOrCreateDir(appDir, card.getId());
		String fileName = card.getId() + "Records.csv";
        File csvFile;

        try {
            csvFile = FileUtils.getOrCreateFile(cardDir, fileName);
            // buildCsvLines treats this interval as minutes.
            short interval = cardSetting.getSampleInterval();
            List<String> csvLines = buildCsvLines(tempRecords, rhRecords, startTime, interval);
            result = writeLines(csvFile, csvLines);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    private List<String> buildCsvLines(final float[] tempRecords,
                                       final float[] rhRecords,
                                       final long startTime,
                                       final short interval) {
        List<String> csvLines = new ArrayList<>();
        String titleLine = "Position,Time,Temp,RH";
        csvLines.add(titleLine);
        // Times are shown to the minute in the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String separated = ",";
        Calendar cl = Calendar.getInstance();
        // rhRecords, when present, needs at least as many entries as tempRecords.
        for (int i = 0; i < tempRecords.length; i++) {
            // The long cast keeps the product from int overflow, which would begin once interval
            // times i passes 35,791 minutes. Example: a start of 08:00, interval 10 and i = 3 give
            // 08:30.
            cl.setTimeInMillis(startTime + (long) interval * i * 60 * 1000);
            // Position is 1-based, so the first sample is 1.
            String lineString = (i + 1) + separated;
            lineString += dateFormat.format(cl.getTime()) + separated;
            // One decimal place: 23.46 becomes 23.5.
            lineString += String.format("%.1f", tempRecords[i]) + separated;
            // RH is cut to an int (55.9 becomes 55) and followed by a comma. A null array writes
            // N/A with no trailing comma.
            lineString += (rhRecords == null) ? "N/A" : (((int) rhRecords[i]) + separated);

            csvLines.add(lineString);
        }

        return csvLines;
    }

    /**
     * Overwrites the file, writing each line with a trailing newline in the platform default
     * charset. Returns true once every line is written. Closing in finally flushes the buffer and
     * closes the underlying streams.
     */
    boolean writeLines(final File file, final List<String> csvLines) {
        boolean result = false;

        BufferedWriter bw = null;

        try {
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.defaultCharset());
            bw = new BufferedWriter(osw);
            int size = csvLines.size();
            for (int i = 0; i < size; i++) {
                bw.write(csvLines.get(i) + "\n");
            }
            result = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
