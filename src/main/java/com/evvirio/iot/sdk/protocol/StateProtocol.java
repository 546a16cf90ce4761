/*
 * Sends 0x71 0x00 once, with the same sent-flag cycle as the other one-shot protocols: advance
 * marks it done and rollback clears it. checkResponse passes status 0x00, 0x01, 0x02 and 0x0C
 * through and maps any other first byte to 0. A 0x02 status also sets finished, and nothing here
 * clears that flag, including rollback.
 */
package com.evvirio.iot.sdk.protocol;

/**
 * 发送 0x71 0x00 命令的单步协议
 */
public class StateProtocol extends BaseProtocol {

    final byte[] command = new byte[]{(byte) 0x71, 0x00};

    final byte statusOk = 0x00;
    final byte statusOne = 0x01;
    final byte statusTwo = 0x02;
    final byte statusTwelve = 0x0C;
    boolean sent = false;
    boolean success = false;
    /**
     * 是否已经结束
     */
    private boolean finished;

    @Override
    public void advance() {
        sent = true;
    }

    @Override
    public boolean isIdle() {
        return !sent;
    }

    @Override
    public boolean isDone() {
        return sent;
    }

    @Override
    public byte[] getCommand() {
        return command;
    }

    @Override
    public void rollback() {
        sent = false;
    }

    @Override
    public int getBaseOffset() {
        return 0;
    }

    @Override
    public int getTotalLength() {
        return 0;
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public byte[] onReceive(byte[] data) {
        // success is true only for a non-null reply whose first byte is 0x00.
        success = data != null && data[0] == statusOk;
        return data;
    }

    @Override
    public byte checkResponse(byte[] response) {
        byte result = 0;

        // finished is set before the status mapping, so it records any 0x02 reply seen since
        // construction.
        if (response[0] == statusTwo) {
            finished = true;
        }
        switch (response[0]) {
            case statusOk:
            case statusOne:
            case statusTwo:
            case statusTwelve:
                result = response[0];
                break;
            default:
                break;
        }
        return result;
    }

    public boolean isFinished() {
        return finished;
    }
}
