/*
 * Checked exception thrown by the Device openers for device failures, built with a message, a
 * cause, both or neither.
 */
package com.evvirio.iot.sdk.command;

public class DeviceException extends Exception {
    public DeviceException() {
    }

    public DeviceException(String detailMessage) {
        super(detailMessage);
    }

    public DeviceException(Throwable throwable) {
        super(throwable);
    }

    public DeviceException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
