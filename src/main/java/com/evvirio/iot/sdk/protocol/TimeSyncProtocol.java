/*
 * Sends 0x71 0x03 followed by the current time to set the device clock, once per sent cycle like
 * the other one-shot protocols. The last reply is stored in lastResponse. checkResponse passes
 * status 0x00, 0x01 and 0x0C through and maps anything else, including a null reply, to 0.
 */
package com.evvirio.iot.sdk.protocol;

import com.evvirio.iot.sdk.util.BcdDates;

/**
 * 同步设备时间
 *
 */
public class TimeSyncProtocol extends BaseProtocol {

    final byte[] command = new byte[]{(byte) 0x71, 0x03};

    final byte statusOk = 0x00;
    final byte statusOne = 0x01;
    final byte statusTwelve = 0x0C;
    boolean sent = false;
    boolean success = false;
    byte[] lastResponse;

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
        // After the two command bytes, 7 slots remain, and the time bytes from index 1 on are
        // copied into them.
        byte[] cmd = new byte[9];
        System.arraycopy(command, 0, cmd, 0, command.length);

        // The time is read at each call, so a resent frame carries the time it was resent, not the
        // first attempt's.
        byte[] curTimeBytes = BcdDates.toTimeBytes(System.currentTimeMillis());

        System.arraycopy(curTimeBytes, 1, cmd, command.length, curTimeBytes.length - 1);

        return cmd;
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
        lastResponse = data;
        return data;
    }

    @Override
    public byte checkResponse(byte[] response) {
        byte result = 0;
        success = response != null && response[0] == statusOk;
        if (response == null) {
            return result;
        }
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
