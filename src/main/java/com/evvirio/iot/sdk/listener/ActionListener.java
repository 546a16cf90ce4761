package com.evvirio.iot.sdk.listener;

/**
 * Callback when action status changes
 * 操作回调
 * Called by event type: 1 onStart, 2 onProgress, 3 onComplete, 4 onFailure, 5 onResume, 6 onCancel.
 */
public interface ActionListener {

    /**
     * Action started
     *
     * @param result action result
     */
    void onStart(ActionResult result);

    /**
     * 执行进度, with the piece read as payload
     *
     * @param result action result
     */
    void onProgress(ActionResult result);

    /*
     * Execution complete
     * 操作最终完成
     */
    void onComplete(ActionResult result);

    /**
     * Action failed, paused until the card is back
     *
     * @param result action result
     */
    void onFailure(ActionResult result);

    /**
     * Action resumed
     *
     * @param result action result
     */
    void onResume(ActionResult result);

    /**
     * 操作取消
     * @param result
     */
    void onCancel(ActionResult result);
}
