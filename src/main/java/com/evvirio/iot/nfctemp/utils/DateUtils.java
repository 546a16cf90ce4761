/*
 * Formats a date with a new SimpleDateFormat on each call, in the default locale and time zone.
 */
package com.evvirio.iot.nfctemp.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /**
     * The date in the given pattern, or "" for no date.
     */
    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }
}
