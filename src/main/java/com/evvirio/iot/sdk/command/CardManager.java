/*
 * Keeps a set of cards, prepared by init with a Context, and supports adding, removing, listing
 * and lookup by id.
 */
package com.evvirio.iot.sdk.command;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

public interface CardManager {

    void init(@NonNull Context context);

    void addCard(@NonNull DeviceCard card);

    void removeCard(@NonNull DeviceCard card);

    List<DeviceCard> getCards();

    DeviceCard findCard(String id);
}
