/*
 * Receives DeviceStatus updates from a StatusReader: events, results, power and boot.
 */
package com.evvirio.iot.sdk.command;

public interface DeviceStatusListener {
    void onEvent(DeviceStatus status);
    void onResult(DeviceStatus status);
    void onPower(DeviceStatus status);
    void onBoot(DeviceStatus status);
}
