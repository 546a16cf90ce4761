/*
 * Checked exception for card failures that also carries an int type, which stays 0 unless setType
 * is called; CardReader's scan and open methods declare it.
 */
package com.evvirio.iot.sdk.core.card;

public class CardException extends Exception {

    private int type;

    public CardException() {
    }

    public CardException(String detailMessage) {
        super(detailMessage);
    }

    public CardException(Throwable throwable) {
        super(throwable);
    }

    public CardException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
