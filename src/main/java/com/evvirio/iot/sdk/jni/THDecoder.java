package com.evvirio.iot.sdk.jni;

import com.evvirio.iot.sdk.util.ByteUtils;

public class THDecoder {

    private static THDecoder instance = null;

    private THDecoder() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized THDecoder getInstance() {
        if (instance == null) {
            instance = new THDecoder();
        }
        return instance;
    }

    /**
     * Each sample takes num bytes: the temperature raw value in bytes 0-1 and the humidity raw value
     * in bytes 2-3, both unsigned big-endian. A value is (b + raw) * k, k the accuracy and b the minimum.
     */
    public float[] decodeHumidity(byte buf[],float k, float b,int num) {
        return decode(buf, k, b, num, 2);
    }

    public float[] decodeTemp(byte buf[],float k, float b,int num) {
        return decode(buf, k, b, num, 0);
    }

    private float[] decode(byte[] buf, float k, float b, int num, int offset) {
        float[] values = new float[buf.length / num];
        for (int i = 0; i < values.length; i++) {
            int raw = ByteUtils.bytesToShortAt(buf, i * num + offset) & 0xFFFF;
            values[i] = (b + raw) * k;
        }
        return values;
    }

}
