/*
 * Derives upload figures from a CardSetting: the raw temperature and humidity series, their
 * extremes, and the minutes spent past each limit. Each cumulative method hands one series, one
 * limit and a direction to minutesBeyond. That method counts the samples strictly past the limit
 * and scales the count by the sampling interval.
 */
package com.evvirio.iot.nfctemp.utils;

import com.evvirio.iot.sdk.command.CardSetting;

/**
 * A setting's samples, their extremes and the minutes they spent beyond its limits. The limits
 * are read as the rest of the app reads them: max temperature getLowLimit, min temperature
 * getHighLimit, max humidity getLowAlarm, min humidity getHighAlarm.
 */
public class TemperatureUtils {

    public static float[] getTemperatures(CardSetting setting) {
        return setting.getSensorData().getValues();
    }

    /**
     * Null for a temperature-only setting.
     */
    public static float[] getHumidities(CardSetting setting) {
        return setting.getSensorData().getCalibration();
    }

    /**
     * 0 for no values.
     */
    public static float getMax(float[] values) {
        // Starting from the first value rather than 0 keeps an all-negative series from reporting
        // 0: {-3, -1, -2} gives -1.
        float max = values == null || values.length == 0 ? 0 : values[0];
        for (int i = 1; values != null && i < values.length; i++) {
            max = Math.max(max, values[i]);
        }
        return max;
    }

    public static float getMin(float[] values) {
        // For {-3, -1, -2} this gives -3, and a null or empty series gives 0.
        float min = values == null || values.length == 0 ? 0 : values[0];
        for (int i = 1; values != null && i < values.length; i++) {
            min = Math.min(min, values[i]);
        }
        return min;
    }

    public static int getCumTemMax(CardSetting setting) {
        return minutesBeyond(setting, getTemperatures(setting), setting.getLowLimit(), 1);
    }

    public static int getCumTemMin(CardSetting setting) {
        return minutesBeyond(setting, getTemperatures(setting), setting.getHighLimit(), -1);
    }

    public static int getCumHumMax(CardSetting setting) {
        return minutesBeyond(setting, getHumidities(setting), setting.getLowAlarm(), 1);
    }

    public static int getCumHumMin(CardSetting setting) {
        return minutesBeyond(setting, getHumidities(setting), setting.getHighAlarm(), -1);
    }

    /**
     * The samples above (direction 1) or below (-1) the limit, times the minutes between samples.
     */
    private static int minutesBeyond(CardSetting setting, float[] values, float limit, int direction) {
        int count = 0;
        for (int i = 0; values != null && i < values.length; i++) {
            // Multiplying by the direction flips the test for lower limits. A sample equal to the
            // limit compares as 0 and is never counted, and Float.compare ranks NaN above every
            // number.
            if (Float.compare(values[i], limit) * direction > 0) {
                count++;
            }
        }
        // Example: samples {5, 9, 12, 8} with limit 8, direction 1 and an interval of 10 count
        // only 9 and 12, giving 20.
        return count * setting.getSampleInterval();
    }
}
