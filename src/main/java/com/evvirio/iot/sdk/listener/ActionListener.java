package com.evvirio.iot.sdk.listener;

/**
 * Callback when action status changes
 * 操作回调
 *
 */
public interface ActionListener {

    /**
     * Action sent successfully
     * 操作执行发送成功
     *
     * @param result action result
     */
    void onSuccess(ActionResult result);

    /**
     * Action send failed
     * 操作执行发送失败
     *
     * @param result action result
     */
    void onFailure(ActionResult result);

    /**
     * Action execution timeout
     * 操作执行超时
     *
     * @param result action result
     */
    void onTimeout(ActionResult result);

    /**
     * 执行进度
     *
     * @param result
     */
    void onProgress(ActionResult result);

    /*
     * Execution complete
     * 操作最终完成
     */
    void onComplete(ActionResult result);

    /**
     * 操作取消
     * @param result
     */
    void onCancel(ActionResult result);
}
