/*
 * A transfer event whose source is a card, with no setting attached.
 */
package com.evvirio.iot.sdk.command;

public class CardTransferEvent extends TransferEvent {
    public CardTransferEvent(DeviceCard source) {
        super(source);
        this.card = source == null ? null : source;
    }
}
