/*
 * Firmware and hardware details read from a card: version, build, serial and vendor.
 */
package com.evvirio.iot.sdk.command;

public interface FirmwareInfo {
    String getVersion();

    int getBuild();

    int getHardwareRevision();

    int getMemorySize();

    String getSerial();

    String getVendor();

}
