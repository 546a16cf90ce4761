package com.evvirio.iot.sdk.core.card;

import com.evvirio.iot.sdk.command.Device;

/**
 * Card reading device; selecting a card and committing can fail with CardException.
 */
public interface CardReader extends Device {

    public void setListener(CardListener listener);

    public void selectCard(CardId id) throws CardException;

    public boolean isLocked();

    public void release();

    public CardId getCard();

    public void commit() throws CardException;
}
