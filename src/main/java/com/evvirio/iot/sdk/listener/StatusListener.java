package com.evvirio.iot.sdk.listener;

/**
 * Callback on action status
 * Called by event type: 1 onStart, 2 onProgress, 3 onComplete, 4 onFailure, 5 onResume, 6 onCancel.
 */
public interface StatusListener {

    /**
     * Action started
     *
     * @param result action result
     */
    void onStart(StatusResult result);

    /**
     * 执行进度, with the piece read as payload
     *
     * @param result action result
     */
    void onProgress(StatusResult result);

    /*
     * Execution complete
     * 操作最终完成
     */
    void onComplete(StatusResult result);

    /**
     * Action failed, paused until the card is back
     *
     * @param result action result
     */
    void onFailure(StatusResult result);

    /**
     * Action resumed
     *
     * @param result action result
     */
    void onResume(StatusResult result);

    /**
     * 操作取消
     * @param result
     */
    void onCancel(StatusResult result);
}
