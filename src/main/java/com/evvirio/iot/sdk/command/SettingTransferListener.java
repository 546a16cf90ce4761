/*
 * Callbacks for loading settings from a card, one for each transfer stage: start, progress,
 * finish, pause, resume and cancel.
 */
package com.evvirio.iot.sdk.command;

public interface SettingTransferListener {
    void onStart(SettingTransferEvent event);
    void onProgress(SettingTransferEvent event);
    void onFinish(SettingTransferEvent event);
    void onPause(SettingTransferEvent event);
    void onResume(SettingTransferEvent event);
    void onCancel(SettingTransferEvent event);
}
