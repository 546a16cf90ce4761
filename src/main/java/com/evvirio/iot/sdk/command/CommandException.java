/*
 * Checked exception for command failures, with the four usual constructors for message, cause,
 * both or neither.
 */
package com.evvirio.iot.sdk.command;

public class CommandException extends Exception {

    public CommandException() {
    }

    public CommandException(String detailMessage) {
        super(detailMessage);
    }

    public CommandException(Throwable throwable) {
        super(throwable);
    }

    public CommandException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
