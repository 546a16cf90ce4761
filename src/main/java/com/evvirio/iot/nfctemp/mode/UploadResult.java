/*
 * Has no setter; Gson fills result from the reply and leaves it at 0 when the key is missing.
 */
package com.evvirio.iot.nfctemp.mode;

/**
 * The upload server's answer: result 0 means the record was accepted.
 */
public class UploadResult {
    private int result;

    public int getResult() {
        return result;
    }
}
