package com.evvirio.iot.sdk.listener;

/**
 * Callback on action status
 *
 */
public interface StatusListener {

    /**
     * Get the status successfully
     *
     * @param result action result
     */
    void onSuccess(StatusResult result);

    /**
     * Get failed
     *
     * @param result action result
     */
    void onFailure(StatusResult result);

    /**
     * Get timeout
     *
     * @param result action result
     */
    void onTimeout(StatusResult result);

    /**
     * 执行进度
     *
     * @param result
     */
    void onProgress(StatusResult result);

    /*
     * Execution complete
     * 操作最终完成
     */
    void onComplete(StatusResult result);

    /**
     * 操作取消
     * @param result
     */
    void onCancel(StatusResult result);
}
