package com.github.mikephil.charting.utils;

import android.content.res.Resources;

import java.util.Locale;

/**
 * Stand-in for MPAndroidChart's Utils (the library is not served by any registry).
 */
public class Utils {

    public static float convertDpToPixel(float dp) {
        // Reads the system display density, so it needs no call to Utils.init, which the library
        // requires first.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The number with the given decimals, in thousands groups when asked: 1234.5f, 1, true gives "1,234.5".
     */
    public static String formatNumber(float number, int digits, boolean separateThousands) {
        return String.format(Locale.US, "%" + (separateThousands ? "," : "") + "." + digits + "f", number);
    }
}
