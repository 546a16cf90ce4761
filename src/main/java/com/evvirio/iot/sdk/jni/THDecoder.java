package com.evvirio.iot.sdk.jni;

import com.evvirio.iot.sdk.util.SdkLog;

public class THDecoder {

    private static THDecoder instance = null;

    static {
        try {
            // Loaded once during class initialization, before any native decode call can run.
            System.loadLibrary("th-decoder");
        }catch (Exception e){
            SdkLog.error("Load decode temp humidity jni library exception");
        }
    }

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

    public native float[] decodeHumidity(byte buf[],float k, float b,int num);
    public native float[] decodeTemp(byte buf[],float k, float b,int num);

}
