package com.evvirio.iot.sdk.protocol;

/**
 * 分步通讯协议
 */
public interface StepProtocol {
    /**
     * 通讯进行到下一步
     */
    void advance();

    /**
     * 判断当前通讯协议是否处于初始化的状态，即是否尚未执行请求
     *
     * @return 通讯协议是否可用/未使用
     */
    boolean isIdle();

    /**
     * 判断当前的通讯协议是否使用完毕
     *
     * @return 通讯协议是否已完成
     */
    boolean isDone();

    /**
     * 获取要发送的命令
     *
     * @return 用于发送的请求
     */
    byte[] getCommand();

    void rollback();
}
