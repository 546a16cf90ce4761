/*
 * Runs a data transfer for one card setting with listener callbacks; stop ends it.
 */
package com.evvirio.iot.sdk.command;

public interface DataTransfer {
    void stop();
    void start(CardSetting setting, CardTransferListener listener) throws OperationException, UnsupportedCardException;
}
