/*
 * A reader type that DeviceHub keys by getType and that is attached to a Context. It opens setting
 * loaders, data transfers and status readers for a card; the first two take a password, and each
 * opener may throw checked SDK exceptions.
 */
package com.evvirio.iot.sdk.command;

import android.content.Context;
import android.support.annotation.NonNull;

public interface Device {
    boolean isReady();
    int getVersion();
    void reset();
    void setTimeout(int milliseconds);
    void attach(@NonNull Context context);
    void setCardListener(CardListener listener);
    String getType();

    SettingLoader openReader(@NonNull DeviceCard card, String password) throws OperationException, SdkException, DeviceException;

    DataTransfer openDataTransfer(@NonNull DeviceCard card, String password) throws OperationException, SdkException, DeviceException;

    StatusReader openStatusReader(@NonNull DeviceCard card) throws OperationException, DeviceException;
}
