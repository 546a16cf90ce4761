package com.evvirio.iot.sdk.core.card;

import java.util.List;

/**
 * Callbacks for changes to a single card, plus the full identifier list.
 */
public interface CardListener {

    void onCardDetected(CardInfo id);

    void onCardLost(CardInfo id);

    void onCardUpdated(CardInfo id);

    void onCardListUpdated(List<CardId> ids);

}
