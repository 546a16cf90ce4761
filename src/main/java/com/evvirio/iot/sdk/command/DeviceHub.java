/*
 * Static entry point: register adds a device to a shared store under its type, and find returns
 * one device for a type. The card manager slot stays null until setManager is called.
 */
package com.evvirio.iot.sdk.command;

public class DeviceHub {
    private static DeviceStore store = new DeviceRegistry();
    private static CardManager manager = null;

    public static final void register(Device device) {
        DeviceHub.getStore().addDevice(device);
    }

    public static final Device find(String type) {
        return DeviceHub.getStore().getDevice(type);
    }

    static final DeviceStore getStore() {
        if (store == null) {
            store = new DeviceRegistry();
        }
        return store;
    }


    public static final CardManager getManager() {
        return manager;
    }

    public static final void setManager(CardManager manager) {
        DeviceHub.manager = manager;
    }
}
