/*
 * Converts between epoch milliseconds and the card's BCD date bytes in the default time zone, and
 * formats bytes as hex. toTimeBytes is toBcd under another name.
 */
package com.evvirio.iot.sdk.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Card dates in BCD, local time: 8 bytes 00 yy yy MM dd HH mm ss, so 2024-03-05 14:07:09 is
 * 00 20 24 03 05 14 07 09. Byte 0 is unused; readers take the 7 bytes after it.
 */
public class BcdDates {

    public static byte[] toBcd(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months count from 0, hence the + 1. The year splits into century and year so
        // every field is below 100.
        int[] fields = {0, year / 100, year % 100, calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND)};
        byte[] bcd = new byte[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Tens go in the high nibble and units in the low one, so 24 becomes 0x24.
            bcd[i] = (byte) ((fields[i] / 10 << 4) | fields[i] % 10);
        }
        return bcd;
    }

    /**
     * Reads the 7 date bytes back; null when any of them is not BCD, as on an erased card.
     */
    public static Date fromBcd(byte[] seven) {
        int[] fields = new int[7];
        for (int i = 0; i < fields.length; i++) {
            // The mask undoes sign extension, so the byte 0x99 gives a high digit of 9 instead of
            // a negative one.
            int high = (seven[i] >> 4) & 0x0F;
            int low = seven[i] & 0x0F;
            if (high > 9 || low > 9) {
                return null;
            }
            fields[i] = high * 10 + low;
        }
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and every field not set below, so nothing of the current
        // time is kept.
        calendar.clear();
        // A century of 20 and a year of 24 give 2024, and the month goes back to 0-based. An array
        // shorter than 7 bytes makes the indexing throw.
        calendar.set(fields[0] * 100 + fields[1], fields[2] - 1, fields[3], fields[4], fields[5], fields[6]);
        return calendar.getTime();
    }

    /**
     * The time sent to the card's clock: the same 8 bytes as toBcd.
     */
    public static byte[] toTimeBytes(long millis) {
        return toBcd(millis);
    }

    /**
     * Hex text of the bytes, digits characters for each byte: {0x04, 0xA1} with 2 gives "04a1".
     */
    public static String bytesToString(byte[] bytes, int digits) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // digits is a minimum width, so 0xA1 with 1 still gives "a1".
            sb.append(String.format("%0" + digits + "x", b & 0xFF));
        }
        return sb.toString();
    }
}
