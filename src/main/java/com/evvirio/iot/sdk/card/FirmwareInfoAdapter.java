package com.evvirio.iot.sdk.card;

import com.evvirio.iot.sdk.core.FirmwareInfo;

/**
 * Exposes a protocol firmware record through the core FirmwareInfo interface, and every getter
 * delegates to it. CardCache casts back through getInfo() to store the raw bytes.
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
        return info.getBuild();
    }

    @Override
    public int getHardwareRevision() {
        return info.getHardwareRevision();
    }

    @Override
    public int getMemorySize() {
        return info.getMemorySize();
    }

    @Override
    public String getSerial() {
        return info.getSerial();
    }

    @Override
    public String getVendor() {
        return info.getVendor();
    }

}
