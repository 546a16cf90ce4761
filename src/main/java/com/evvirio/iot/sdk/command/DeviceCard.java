/*
 * A card as seen by the SDK: its identity, passwords, size and type, firmware, power reading and
 * settings. The marker views read its first setting for the start time and sample interval.
 */
package com.evvirio.iot.sdk.command;

import java.util.Date;
import java.util.List;

public interface DeviceCard {
    void setName(String name);
    String getName();
    String getId();
    Cid getCID();

    void setReadPassword(String password);
    boolean hasReadPassword();
    void setWritePassword(String password);
    boolean hasWritePassword();

    int getSize();
    int getType();

    List<CardSetting> listSetting();

    FirmwareInfo getFirmwareInfo();

    Date getCreatedTime();

    float getLastPower();

    int getSdkLastType();
}
