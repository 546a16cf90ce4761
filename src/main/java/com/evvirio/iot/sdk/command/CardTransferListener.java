/*
 * Callbacks for a card data transfer, one for each transfer stage: start, progress, finish, pause,
 * resume and cancel.
 */
package com.evvirio.iot.sdk.command;

public interface CardTransferListener {
    void onStart(CardTransferEvent e);
    void onProgress(CardTransferEvent e);
    void onFinish(CardTransferEvent e);
    void onPause(CardTransferEvent e);
    void onResume(CardTransferEvent e);
    void onCancel(CardTransferEvent e);

}
