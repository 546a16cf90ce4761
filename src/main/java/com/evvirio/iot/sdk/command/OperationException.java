/*
 * Checked exception declared by the Device openers, loaders, transfers and status readers; it is
 * built from a message, a cause or both.
 */
package com.evvirio.iot.sdk.command;

public class OperationException extends java.lang.Exception {
    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }
    public OperationException(String message) {
        super(message);
    }
    public OperationException(Throwable cause) {
        super(cause);
    }
}
