/*
 * Sends the fixed command 0x71 0x01 once. advance marks it sent, which makes it done and no longer
 * idle, and rollback or clearFinished clears the mark so it can be sent again. Replies are judged
 * by their first byte alone, and offset, length and progress are always 0.
 */
package com.evvirio.iot.sdk.protocol;

/**
 * 发送 0x71 0x01 命令的单步协议
 */
public class ControlProtocol extends BaseProtocol {

    final byte[] command = new byte[]{(byte) 0x71, 0x01};

    final byte statusOk = 0x00;
    final byte statusOne = 0x01;
    final byte statusTwelve = 0x0C;
    boolean sent = false;
    boolean success = false;

    public void clearFinished() {
        sent = false;
    }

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
        clearFinished();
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
        // success is set only for a non-null reply whose first byte is 0x00; the data is returned
        // unchanged either way.
        success = data != null && data[0] == statusOk;
        return data;
    }

    @Override
    public byte checkResponse(byte[] response) {
        byte result = 0;
        // Status 0x00, 0x01 and 0x0C pass through as their own value; any other first byte maps to
        // 0.
        switch (response[0]) {
            case statusOk:
            case statusOne:
            case statusTwelve:
                result = response[0];
                break;
            default:
                break;
        }
        return result;
    }
}
