/*
 * Smallest card identity: implementers expose a single string id.
 */
package com.evvirio.iot.sdk.core.card;

public interface CardId {

    String getId();

}
