/*
 * Callback data for action listeners; it adds nothing to CallbackData but its type.
 */
package com.evvirio.iot.sdk.listener;

/**
 * Action类型的回调数据
 */
public class ActionResult extends CallbackData {
    public ActionResult(Object context) {
        super(context);
    }
}
