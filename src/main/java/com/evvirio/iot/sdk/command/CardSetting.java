/*
 * One recording setup stored on a card: its name, timing, limits, alarms, sensor kind and the
 * sensor data read for it. The marker views compute a point's time as getStartTime plus the index
 * times getSampleInterval minutes. SettingEditor builds new settings, and SettingFactory supplies
 * an editor bound to a card and tag.
 */
package com.evvirio.iot.sdk.command;

import java.io.File;
import java.util.Date;

public interface CardSetting {
    String getName();

    int getCode();

    Date getCreatedDate();

    File getFile();

    SensorData getSensorData();

    DeviceCard getCard();

    String getTag();

    short getSampleInterval();
    Date getStartTime();
    Date getEndTime();
    short getCount();
    float getLowLimit();
    float getHighLimit();

    float getLowAlarm();
    float getHighAlarm();

    SettingType getSensorType();

    enum SettingType {
        TEMP,
        TEMP_HUMIDITY
    }

    interface SettingEditor {
        void setEnabled(boolean enabled);
        void setNotifyEnabled(boolean enabled, boolean lowTempNotify, boolean highTempNotify);
        void setAlarmEnabled(boolean lowAlarmEnable,boolean highAlarmEnable);
        void setOffset(float offset);
        void setSampleInterval(int minutes);
        void setPageSize(short sectors);
        void setCount(short count);
        void setLowLimit(float limit);
        void setHighLimit(float limit);
        void setThreshold(float threshold);
        CardSetting build();
    }
}
