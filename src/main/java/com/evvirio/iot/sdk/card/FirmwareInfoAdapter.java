package com.evvirio.iot.sdk.card;

import com.evvirio.iot.sdk.command.FirmwareInfo;

/**
 * Exposes a protocol firmware record through the FirmwareInfo interface, and every getter
 * delegates to the record's getter in the same position. CardCache casts back through getInfo() to store the raw bytes.
 */
public class FirmwareInfoAdapter implements FirmwareInfo {
    final com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol.FirmwareInfo info;

    public FirmwareInfoAdapter(com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol.FirmwareInfo firmwareInfo) {
        this.info = firmwareInfo;
    }

    public com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol.FirmwareInfo getInfo() {
        return info;
    }

    @Override
    public String getVersion() {
        return info.getVersion();
    }

    @Override
    public int getBuild() {
        return info.getBuildNumber();
    }

    @Override
    public int getHardwareRevision() {
        return info.getPatchLevel();
    }

    @Override
    public int getMemorySize() {
        return info.getChecksum();
    }

    @Override
    public String getSerial() {
        return info.getChipVersion();
    }

    @Override
    public String getVendor() {
        return info.getRomVersion();
    }

}
