/*
 * Package-private device storage behind DeviceHub, keyed by device type.
 */
package com.evvirio.iot.sdk.command;

interface DeviceStore {
    Device getDevice(String type);
    void addDevice(Device device);
}
