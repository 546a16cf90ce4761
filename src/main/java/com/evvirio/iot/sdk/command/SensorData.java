/*
 * Sensor readings for a setting, with validity, channel count and calibration values.
 */
package com.evvirio.iot.sdk.command;

public interface SensorData {
    boolean isValid();

    float[] getValues();

    int getSize();

    int getChannelCount();

    float[] getCalibration();
}
