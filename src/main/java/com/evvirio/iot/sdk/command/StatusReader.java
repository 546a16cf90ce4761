/*
 * Starts and stops status reading for a card, reporting to a DeviceStatusListener.
 */
package com.evvirio.iot.sdk.command;

public interface StatusReader {
    void stop();
    void start(int waitPowerInterval, DeviceStatusListener listener) throws OperationException, UnsupportedCardException;
}
