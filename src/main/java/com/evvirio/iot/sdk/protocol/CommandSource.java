package com.evvirio.iot.sdk.protocol;

/**
 * 通讯协议
 */
public interface CommandSource {

    /**
     * 创建用于接收响应的缓冲区
     *
     * @return
     */
    byte[] createResponseBuffer();
}
