package com.evvirio.iot.sdk.core.card;

import com.evvirio.iot.sdk.command.Device;

/**
 * Card reading device; opening a reader and scanning can fail with CardException.
 */
public interface CardReader extends Device {

    public void setListener(CardListener listener);

    public void openStatusReader(CardId id) throws CardException;

    public boolean reconnect();

    public void disconnect();

    public CardId getCard();

    public void startScan() throws CardException;
}
