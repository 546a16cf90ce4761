/*
 * Mutable record handed to DeviceStatusListener callbacks: an event type, a success flag, a raw
 * power reading and a booted flag, each set through a setter and 0 or false until then.
 */
package com.evvirio.iot.sdk.command;

public class DeviceStatus {
    private int eventType;
    private boolean succeed;
    private float rawPower;
    private boolean booted;

    public int getEventType() {
        return eventType;
    }
    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
    public boolean isSucceed() {
        return succeed;
    }
    public void setSucceed(boolean isSucceed) {
        this.succeed = isSucceed;
    }
    public float getRawPower() {
        return rawPower;
    }
    public void setRawPower(float rawPower) {
        this.rawPower = rawPower;
    }
    public void setBooted(boolean booted) {
        this.booted = booted;
    }
}
