/*
 * Loads the given card settings and reports progress to a listener; stop ends the loading.
 */
package com.evvirio.iot.sdk.command;

import java.util.List;

public interface SettingLoader {
    void stop();
    void load(List<CardSetting> settings, SettingTransferListener listener) throws OperationException;
}
