/*
 * Receives card events: a card attaching or detaching, changing, being unsupported, timing out or
 * failing.
 */
package com.evvirio.iot.sdk.command;

public interface CardListener {
    void onAttached(CardChangeEvent event);
    void onUnattached(CardChangeEvent event);
    void onChanged(CardChangeEvent event);
    void onNotApplicable(CardChangeEvent event);
    void onTimeout(CardChangeEvent event);
    void onException(CardChangeEvent event);
}
