/*
 * An SdkException with the fixed message "Unsupported card" and no further data.
 */
package com.evvirio.iot.sdk.command;

/**
 * Thrown by DataTransfer.start and StatusReader.start when the card is not a temperature label.
 */
public class UnsupportedCardException extends SdkException {
    public UnsupportedCardException() {
        super("Unsupported card");
    }
}
