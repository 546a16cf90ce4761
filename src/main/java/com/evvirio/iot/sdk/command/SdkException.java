/*
 * Checked exception that Device.openReader and openDataTransfer may throw, built with a message, a
 * cause, both or neither.
 */
package com.evvirio.iot.sdk.command;

public class SdkException extends Exception {

    public SdkException() {
    }

    public SdkException(String detailMessage) {
        super(detailMessage);
    }

    public SdkException(Throwable throwable) {
        super(throwable);
    }

    public SdkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
