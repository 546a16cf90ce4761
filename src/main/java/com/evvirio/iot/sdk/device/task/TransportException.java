/*
 * Checked exception that the NFC exchange throws for reply status 15, kept apart from IOException.
 */
package com.evvirio.iot.sdk.device.task;

class TransportException extends Exception
{
    private static final long serialVersionUID = 8874259874811718071L;

    public TransportException(){
        super();
    }

    public TransportException(String msg){
        super(msg);
    }
}
