/*
 * Mutable holder handed to listener callbacks. It carries the operation context given at
 * construction, an event type, a result payload, an error text, two amounts and an extra cache
 * block, each set and read through plain accessors with no checks between them.
 */
package com.evvirio.iot.sdk.listener;

import com.evvirio.iot.sdk.block.BlockManager.CacheBlock;

/**
 * Callback information transmission
 */
public class CallbackData {
    /**
     * 操作上下文
     */
    Object context;
    /**
     * 通讯执行的最高级事件类型
     */
    int eventType;

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public CallbackData(Object context) {
        this.context = context;
    }

    /**
     * 执行结果
     */
    private byte[] payload;
    /**
     * 执行发生的错误信息
     */
    private String error;

    /**
     * 执行结果
     *
     * @param data 结果
     */
    public void setPayload(byte[] data) {
        payload = data;
    }

    /**
     * 执行结果
     *
     * @return 结果
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * 设置错误信息
     *
     * @param error 错误信息
     */
    public void setError(String error) {
        this.error = error;
    }

    /**
     * 取得错误信息
     *
     * @return 错误信息
     */
    public String getError() {
        return error;
    }

    /**
     * An error counts as present whenever setError was given any non-null string, even an empty
     * one; the payload plays no part in this test.
     */
    public boolean hasError() {
        return error != null;
    }

    /**
     * Both amounts are plain ints with no range check, and no relation between target and total is
     * enforced here.
     */
    private int targetAmount;
    private int totalAmount;

    public int getTargetAmount() {
        return targetAmount;
    }

    public void setTargetAmount(int targetAmount) {
        this.targetAmount = targetAmount;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int tatolAmount) {
        this.totalAmount = tatolAmount;
    }

    /**
     * 附加参数
     */
    private CacheBlock settingBlock;

    public CacheBlock getSettingBlock() {
        return settingBlock;
    }

    public void setSettingBlock(CacheBlock thSettingBlock) {
        this.settingBlock = thSettingBlock;
    }
}
