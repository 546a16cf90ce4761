/*
 * Callbacks for a card being detected, lost or updated, and for a new list of card ids.
 */
package com.evvirio.iot.sdk.core.card;

import java.util.List;

public interface CardListener {

    void onCardDetected(CardEvent id);

    void onCardLost(CardEvent id);

    void onCardUpdated(CardEvent id);

    void onCardListUpdated(List<CardId> ids);

}
