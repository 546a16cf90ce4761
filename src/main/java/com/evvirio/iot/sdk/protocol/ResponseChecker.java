package com.evvirio.iot.sdk.protocol;

/**
 * 响应数据处理
 */
public interface ResponseChecker {

    byte[] onReceive(byte[] data);

    /**
     * 核对返回的响应值
     *
     * @param response 响应结果
     * @return 本动作执行状态
     */
    byte checkResponse(byte[] response);

    int getBaseOffset();

    int getTotalLength();

    int getProgress();
}
