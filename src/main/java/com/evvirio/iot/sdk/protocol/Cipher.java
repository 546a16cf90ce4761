package com.evvirio.iot.sdk.protocol;

/**
 * <p>加密规则</p>
 *
 */
public interface Cipher extends Comparable<byte[]> {
    /**
     * 获取密钥
     *
     * @return 用于加密明文的密钥
     */
    byte[] getKey();

    /**
     * 加密数据
     *
     * @param key  密钥
     * @param data 明文
     * @return 加密后的数据
     */
    byte[] encrypt(byte[] key, byte[] data);
}
