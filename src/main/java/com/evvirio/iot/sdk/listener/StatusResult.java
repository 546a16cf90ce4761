/*
 * Callback data for status listeners; it adds nothing to CallbackData but its type.
 */
package com.evvirio.iot.sdk.listener;

/**
 * Status类型的回调数据
 */
public class StatusResult extends CallbackData {
    public StatusResult(Object context) {
        super(context);
    }
}
