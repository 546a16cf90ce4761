/*
 * Holds a reader event's numeric type and error message, both set through setters after
 * construction.
 */
package com.evvirio.iot.sdk.core.card;

import java.util.EventObject;

/**
 * A reader event: type 1 connected or card detected, 2 lost, 4 could not connect.
 */
public class CardEvent extends EventObject {
    private int eventType;
    private String errorMessage;

    public CardEvent(Object source) {
        // EventObject rejects a null source with IllegalArgumentException, so null is replaced by
        // the string "NULL".
        super(source == null ? "NULL" : source);
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
