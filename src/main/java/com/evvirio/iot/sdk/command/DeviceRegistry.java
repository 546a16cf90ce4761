/*
 * DeviceStore backed by a map from each type to a list of its devices, in registration order.
 */
package com.evvirio.iot.sdk.command;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class DeviceRegistry implements DeviceStore {
    Map<String, List<Device>> devicesByType = new HashMap<>();
    Context context = null;

    @Override
    public Device getDevice(String type) {
        List<Device> deviceList = devicesByType.get(type);
        // Returns the first device registered for the type; later devices of the same type are
        // stored but not returned, and an unknown type gives null.
        return (deviceList != null ? deviceList.get(0) : null);
    }

    @Override
    public void addDevice(Device device) {
        List<Device> deviceList = devicesByType.get(device.getType());
        if (deviceList == null) {
            deviceList = new ArrayList<Device>();
            devicesByType.put(device.getType(), deviceList);
        }

        if (context != null) {
            device.attach(context);
        }
        deviceList.add(device);
    }
}
