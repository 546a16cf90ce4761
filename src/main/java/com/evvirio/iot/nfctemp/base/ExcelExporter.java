/*
 * Writes a card's recorded temperature or humidity samples to an .xls workbook with the jxl
 * library, under NFCTempRecordLabel/<card id> on external storage. Both export methods take the
 * same path. They read the first setting's values, start time and sample interval, pick a file
 * name, and build a table of index, value and timestamp. They then spread its rows over eight
 * sheets and hand the workbook to writeAndClose. createDirectory makes the folders first, and
 * isInsideFolder keeps an order-number file name inside the card's folder.
 */
package com.evvirio.iot.nfctemp.base;

import android.content.Context;
import android.os.Environment;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.nfctemp.mode.ThSetting;
import com.evvirio.iot.nfctemp.utils.DateUtils;
import com.evvirio.iot.sdk.command.DeviceCard;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExcelExporter {


    /**
     * Root folder under external storage; each card gets its own subfolder inside it.
     */
    static String folderName = "NFCTempRecordLabel";
    private float[] sampleBuffer = new float[249];
    private Context context = null;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ExcelExporter(Context context) {
        // The context is used only to look up string resources for file names, headers and sheet
        // names.
        this.context = context;
    }

    /**
     * Exports every temperature sample. The file is named after the order number from the
     * setting's tag when there is one, else after the card id. Returns whether the workbook was
     * written.
     */
    public boolean exportTemperature(DeviceCard deviceCard) {
        // Only the first setting is read, so it must exist; its values, interval, start time and
        // tag drive the whole export.
        float[] allTemps = deviceCard.listSetting().get(0).getSensorData().getValues();
        // One table row per sample; with zero samples only the header row is written.
        int remainTimes = allTemps.length;
        int sampleInterval = deviceCard.listSetting().get(0).getSampleInterval();
        Date startSampleTime = deviceCard.listSetting().get(0).getStartTime();
        // A null result, or an order without a number, selects the card id as the file name below.
        ThSetting.Order order = ThSetting.Order.fromJson(deviceCard.listSetting().get(0).getTag());
        WritableWorkbook wwb = null;
        String folderPath = Environment.getExternalStorageDirectory() + "/" + folderName;
        String curDeviceFolderPath = folderPath + "/" + deviceCard.getId();
        // createDirectory returns false for a folder that already exists, which is the normal case
        // after the first export, so its result is ignored.
        createDirectory(folderPath);
        createDirectory(curDeviceFolderPath);
        File file = null;
        if (order == null || order.getNumber() == null) {
            // For example, card id 42 with no order number gives NFCTempRecordLabel/42/42 followed
            // by the temperature string and ".xls".
            file = new File(curDeviceFolderPath + "/" + deviceCard.getId() + context.getResources().getString(R.string.tempData) + ".xls");
        } else {
            file = new File(curDeviceFolderPath + "/" + order.getNumber() + context.getResources().getString(R.string.tempData) + ".xls");
            // The order number comes from the tag's JSON and is joined into the path unchanged. A
            // value such as "../x" resolves outside the card folder, and then the card id name is
            // used instead.
            if (!isInsideFolder(file, curDeviceFolderPath)) {
                file = new File(curDeviceFolderPath + "/" + deviceCard.getId() + context.getResources().getString(R.string.tempData) + ".xls");
            }
        }

        // Row 0 holds the three headers and row i holds sample i, so the table is one row longer
        // than the sample array.
        String[][] exportResults = new String[remainTimes + 1][3];
        exportResults[0][0] = context.getResources().getString(R.string.dataNb);
        exportResults[0][1] = context.getResources().getString(R.string.tempData);
        exportResults[0][2] = context.getResources().getString(R.string.dataTime);
        for (int i = 1; i < remainTimes + 1; i++) {
            exportResults[i][0] = String.valueOf(i);
        }
        for (int i = 1; i < remainTimes + 1; i++) {
            // Rows are numbered from 1 for display, so sample i - 1 goes into row i.
            exportResults[i][1] = String.valueOf(allTemps[i - 1] + "°C");
        }
        Date currentPointDate = startSampleTime;
        // Timestamps are computed, not stored: each row is the previous one plus sampleInterval
        // minutes. With a 10:00 start and an interval of 5, rows 1 to 3 read 10:00, 10:05 and
        // 10:10.
        for (int i = 1; i < remainTimes + 1; i++) {
            exportResults[i][2] = DateUtils.format(currentPointDate, "yyyy-MM-dd HH:mm");
            currentPointDate = new Date(currentPointDate.getTime() + 60 * 1000 * sampleInterval);
        }
        // If the workbook cannot be created, wwb stays null, nothing is written and false is
        // returned.
        try {
            // Cells are added to this in-memory workbook below and reach the file only in
            // writeAndClose.
            wwb = Workbook.createWorkbook(file);
        } catch (IOException e) {
            e.printStackTrace();
        }


        if (wwb != null) {
            // Each sheet is inserted at index 0, so creating them from 8 down to 1 leaves sheet 1
            // at the front. All eight are created even when only the first gets data.
            WritableSheet writableSheet8 = wwb.createSheet(context.getResources().getString(R.string.tempData) + 8, 0);
            WritableSheet writableSheet7 = wwb.createSheet(context.getResources().getString(R.string.tempData) + 7, 0);
            WritableSheet writableSheet6 = wwb.createSheet(context.getResources().getString(R.string.tempData) + 6, 0);
            WritableSheet writableSheet5 = wwb.createSheet(context.getResources().getString(R.string.tempData) + 5, 0);
            WritableSheet writableSheet4 = wwb.createSheet(context.getResources().getString(R.string.tempData) + 4, 0);
            WritableSheet writableSheet3 = wwb.createSheet(context.getResources().getString(R.string.tempData) + 3, 0);
            WritableSheet writableSheet2 = wwb.createSheet(context.getResources().getString(R.string.tempData) + 2, 0);
            WritableSheet writableSheet1 = wwb.createSheet(context.getResources().getString(R.string.tempData) + 1, 0);

            int maxRows = remainTimes + 1;
            int maxColumns = 3;
            // 每个工作表最多写入65535行,超出部分依次写入下一个工作表
            for (int c = 0; c < maxColumns; c++) {
                for (int r = 0; r < maxRows; r++) {


                    // Rows 0 to 65535 of the table, header included (65536 rows), go to the first
                    // sheet at the same row.
                    if (r <= 65535) {

                        Label label8 = new Label(c, r, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet1.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 && r <= 65535 * 2) {

                        // The second sheet takes r from 65536 to 131070 at row r - 65536, so it
                        // starts at row 0 with no header row.
                        Label label8 = new Label(c, r - 65536, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet2.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 2 && r <= 65535 * 3) {

                        // Each later sheet takes the next 65535 rows, and the extra +1 per sheet
                        // restarts them at row 0. For example, r = 131071 maps to 131071 - 131072
                        // + 1 = 0 on the third sheet.
                        Label label8 = new Label(c, r - 65536 * 2 + 1, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet3.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 3 && r <= 65535 * 4) {

                        Label label8 = new Label(c, r - 65536 * 3 + 2, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet4.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 4 && r <= 65535 * 5) {

                        Label label8 = new Label(c, r - 65536 * 4 + 3, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet5.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 5 && r <= 65535 * 6) {

                        Label label8 = new Label(c, r - 65536 * 5 + 4, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet6.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 6 && r <= 65535 * 7) {

                        Label label8 = new Label(c, r - 65536 * 6 + 5, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet7.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 7 && r <= 500000) {

                        // The last sheet starts at r = 458746, which maps to row 0, and ends at r
                        // = 500000. Table rows beyond that are not written to any sheet.
                        Label label8 = new Label(c, r - 65536 * 7 + 6, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet8.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }

        }


        // False comes back both when the workbook could not be created above and when writing it
        // fails.
        return writeAndClose(wwb);
    }

    /**
     * Same flow as exportTemperature, but the values come from the sensor data's calibration array
     * and get a "%RH" suffix. File and sheet names use the humidity resource string.
     */
    public boolean exportHumidity(DeviceCard deviceCard) {
        float[] allHumidity = deviceCard.listSetting().get(0).getSensorData().getCalibration();
        int remainTimes = allHumidity.length;
        int sampleInterval = deviceCard.listSetting().get(0).getSampleInterval();
        Date startSampleTime = deviceCard.listSetting().get(0).getStartTime();

        //从存储设置中获取订单号作为文件名
        ThSetting.Order order = ThSetting.Order.fromJson(deviceCard.listSetting().get(0).getTag());

        WritableWorkbook wwb = null;
        String folderPath = Environment.getExternalStorageDirectory() + "/" + folderName;
        String curDeviceFolderPath = folderPath + "/" + deviceCard.getId();
        createDirectory(folderPath);
        createDirectory(curDeviceFolderPath);
        File file;
        if (order == null || order.getNumber() == null) {
            file = new File(curDeviceFolderPath + "/" + deviceCard.getId() + context.getResources().getString(R.string.humidityData) + ".xls");
        } else {
            file = new File(curDeviceFolderPath + "/" + order.getNumber() + context.getResources().getString(R.string.humidityData) + ".xls");
            // The same folder check as in exportTemperature: an order number that resolves outside
            // the card folder falls back to the card id.
            if (!isInsideFolder(file, curDeviceFolderPath)) {
                file = new File(curDeviceFolderPath + "/" + deviceCard.getId() + context.getResources().getString(R.string.humidityData) + ".xls");
            }
        }
        // Row 0 holds the headers and row i holds value i - 1, as in the temperature export.
        String[][] exportResults = new String[allHumidity.length + 1][3];
        exportResults[0][0] = context.getResources().getString(R.string.dataNb);
        exportResults[0][1] = context.getResources().getString(R.string.humidityData);
        exportResults[0][2] = context.getResources().getString(R.string.dataTime);
        for (int i = 1; i < allHumidity.length + 1; i++) {
            exportResults[i][0] = String.valueOf(i);
        }
        for (int i = 1; i < allHumidity.length + 1; i++) {
            exportResults[i][1] = String.valueOf(allHumidity[i - 1] + "%RH");
        }
        Date currentPointDate = startSampleTime;
        for (int i = 1; i < allHumidity.length + 1; i++) {
            exportResults[i][2] = DateUtils.format(currentPointDate, "yyyy-MM-dd HH:mm");
            // The step is an int product computed before it is added to the long time, so it stays
            // exact only while sampleInterval is at most 35791 minutes.
            currentPointDate = new Date(currentPointDate.getTime() + 60 * 1000 * sampleInterval);
        }
        try {
            wwb = Workbook.createWorkbook(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The sheet layout and row split match exportTemperature: 65536 rows on the first sheet,
        // 65535 on each later one, and nothing past table row 500000.
        if (wwb != null) {
            WritableSheet writableSheet8 = wwb.createSheet(context.getResources().getString(R.string.humidityData) + 8, 0);
            WritableSheet writableSheet7 = wwb.createSheet(context.getResources().getString(R.string.humidityData) + 7, 0);
            WritableSheet writableSheet6 = wwb.createSheet(context.getResources().getString(R.string.humidityData) + 6, 0);
            WritableSheet writableSheet5 = wwb.createSheet(context.getResources().getString(R.string.humidityData) + 5, 0);
            WritableSheet writableSheet4 = wwb.createSheet(context.getResources().getString(R.string.humidityData) + 4, 0);
            WritableSheet writableSheet3 = wwb.createSheet(context.getResources().getString(R.string.humidityData) + 3, 0);
            WritableSheet writableSheet2 = wwb.createSheet(context.getResources().getString(R.string.humidityData) + 2, 0);
            WritableSheet writableSheet1 = wwb.createSheet(context.getResources().getString(R.string.humidityData) + 1, 0);
            int maxRows = allHumidity.length + 1;
            int maxColumns = 3;
            for (int c = 0; c < maxColumns; c++) {
                for (int r = 0; r < maxRows; r++) {
                    if (r <= 65535) {

                        Label label8 = new Label(c, r, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet1.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 && r <= 65535 * 2) {

                        Label label8 = new Label(c, r - 65536, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet2.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 2 && r <= 65535 * 3) {

                        Label label8 = new Label(c, r - 65536 * 2 + 1, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet3.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 3 && r <= 65535 * 4) {

                        Label label8 = new Label(c, r - 65536 * 3 + 2, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet4.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 4 && r <= 65535 * 5) {

                        Label label8 = new Label(c, r - 65536 * 4 + 3, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet5.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 5 && r <= 65535 * 6) {

                        Label label8 = new Label(c, r - 65536 * 5 + 4, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet6.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 6 && r <= 65535 * 7) {

                        Label label8 = new Label(c, r - 65536 * 6 + 5, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet7.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    } else if (r > 65535 * 7 && r <= 500000) {

                        Label label8 = new Label(c, r - 65536 * 7 + 6, String.valueOf(exportResults[r][c]));
                        try {
                            writableSheet8.addCell(label8);
                        } catch (RowsExceededException e) {
                            e.printStackTrace();
                        } catch (WriteException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        return writeAndClose(wwb);
    }

    /**
     * Writes the workbook's cells to its file and closes it. Returns false when there is no
     * workbook or writing fails; a failed write or close still releases the workbook and its file.
     */
    private static boolean writeAndClose(WritableWorkbook wwb) {
        // Set only after both write and close succeed, so an exception from either leaves it false
        // for the finally block.
        boolean written = false;
        try {
            if (wwb != null) {
                // write must come before close, because the cells go to the file during write.
                wwb.write();
                wwb.close();
                written = true;
            } else {
                System.out.print("wwb is  null");
            }
        } catch (WriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs when write or close threw, so the workbook is closed in either case; an error
            // from this second close is only printed.
            if (wwb != null && !written) {
                try {
                    wwb.close();
                } catch (WriteException | IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return written;
    }


    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The trailing separator stops a sibling such as "123abc" from matching folder "123". An
     * IOException while resolving either path counts as outside.
     */
    private static boolean isInsideFolder(File file, String folderPath) {
        try {
            String base = new File(folderPath).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    //创建目录
    public static boolean createDirectory(String destDirName) {
        boolean success = false;
        File dir = new File(destDirName);
        // An existing directory returns false, the same as a failed mkdirs, so callers cannot tell
        // the two apart from the result.
        if (dir.exists()) {
            System.out.println("创建目录" + destDirName + "失败，目标目录已经存在");
            return false;
        }
        if (!destDirName.endsWith(File.separator)) {//结尾没有'/',则添加路径分隔符
            // The added separator appears only in the log messages below, because dir was already
            // built from the original name.
            destDirName = destDirName + File.separator;
        }
        // mkdirs also creates any missing parent folders, so the card subfolder can be made even
        // if its root is missing.
        if (dir.mkdirs()) {
            success = true;
            System.out.println("创建目录" + destDirName + "成功！");
        } else {
            System.out.println("创建目录" + destDirName + "失败！");
        }
        return success;
    }
}
