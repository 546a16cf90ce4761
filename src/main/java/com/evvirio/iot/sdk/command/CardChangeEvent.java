/*
 * Event that carries a card change to a CardListener: the new card, the previous card, an event
 * type from the TYPE_ constants and an optional message. The constructors set only the cards; the
 * type and message are filled in by setters afterwards.
 */
package com.evvirio.iot.sdk.command;

import java.util.EventObject;

public class CardChangeEvent extends EventObject {
    DeviceCard newCard;
    DeviceCard oldCard;
    /**
     * Defaults to TYPE_CHANGED, so an event whose type is never set reads as a change.
     */
    private int eventType = 1;
    String message;
    public static final int TYPE_CHANGED = 1;
    public static final int TYPE_NOT_APPLICABLE = 2;
    //超时
    public static final int TYPE_TIMEOUT = 3;


    public static final int TYPE_ATTACHED = 4;
    public static final int TYPE_UNATTACHED = 5;
    public static final int TYPE_EXCEPTION = 6;
    public static final int TYPE_EXCEPTION_VERSION = 7;
    public static final int TYPE_EXCEPTION_LOAD = 8;

    public CardChangeEvent(DeviceCard source) {
        // EventObject rejects a null source, so the string "NULL" becomes the source when no card
        // is given, while newCard still holds null.
        super((source == null) ? "NULL" : source);
        newCard = source;
    }

    public CardChangeEvent(DeviceCard newCard, DeviceCard oldCard) {
        super((newCard == null) ? "NULL" : newCard);
        this.newCard = newCard;
        this.oldCard = oldCard;
    }

    public CardChangeEvent(Object source) {
        super((source == null) ? "NULL" : source);
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public DeviceCard getOldCard() {
        return oldCard;
    }

    public void setOldCard(DeviceCard oldCard) {
        this.oldCard = oldCard;
    }

    public DeviceCard getNewCard() {
        return newCard;
    }

    public void setNewCard(DeviceCard newCard) {
        this.newCard = newCard;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
