/*
 * Reads length bytes from startAddr in pieces of at most pieceLength, each requested by a 0x75
 * command with a 4-byte big-endian address and a 2-byte length. readAddress and progress move
 * together: advance adds the current piece length to both, rollback takes back the last piece, and
 * reset returns both to the start. The protocol is idle while progress is 0 and done once progress
 * reaches length. getCommand returns null when no bytes remain.
 */
package com.evvirio.iot.sdk.protocol;

import com.evvirio.iot.sdk.util.SdkLog;

/**
 * 分段读取指定地址的数据
 */
public class MemoryReadProtocol extends BaseProtocol {
    /**
     * 当前读取地址
     */
    protected int readAddress = 0;
    protected int progress = 0;
    protected final int startAddr;
    protected int length;
    protected final int pieceLength;

    /**
     * 用于读取指定地址的数据
     *
     * @param startAddr   读取起始地址
     * @param length      读取长度
     * @param pieceLength 分段长度
     */
    public MemoryReadProtocol(int startAddr, int length, int pieceLength) {
        validateParams(startAddr, length);
        this.startAddr = startAddr;
        this.length = length;
        this.pieceLength = pieceLength;
        reset();
    }

    private void validateParams(int startAddress, int length) {
        // Out-of-range values are only logged, and construction goes on with them.
        if (startAddress < 0 || startAddress > 2041856) {
            SdkLog.error("Read address error,start address overflow,start address=" + startAddress);
        }
        if (length < 0) {
            SdkLog.error("Read data length error,target data length<0");
        }
    }

    public int getStartAddr() {
        return startAddr;
    }

    /**
     * 重置协议，清除所有的执行状态
     */
    public void reset() {
        readAddress = startAddr;
        progress = 0;
    }

    @Override
    public void advance() {
        // advance steps by the same length that getCommand requested, since both compute it from
        // the unchanged progress.
        int readLength = nextPieceLength();
        readAddress += readLength;
        progress += readLength;
    }

    @Override
    public boolean isIdle() {
        return progress == 0;
    }

    @Override
    public boolean isDone() {
        return length <= progress;
    }

    @Override
    public byte[] getCommand() {
        int readLength = nextPieceLength();
        if (readLength == 0) {
            return null;
        }
        SdkLog.debug("ReadAddress= " + readAddress + " ReadLength=" + readLength + " Progress= " + progress + " Target= " + length);
        return buildReadCommand(readAddress, readLength);
    }

    @Override
    public void rollback() {
        if (progress == 0) {
            return;
        }
        // Steps back by the piece last read: a whole piece, or the short last one.
        int readLength = (progress - 1) % pieceLength + 1;
        // With pieces of 250 and progress 600, (599 % 250) + 1 = 100 is undone, leaving 500.
        readAddress -= readLength;
        progress -= readLength;
    }

    @Override
    public int getBaseOffset() {
        return 0;
    }

    @Override
    public int getTotalLength() {
        return length;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public byte[] onReceive(byte[] data) {
        int curPieceLength = nextPieceLength();
        // A one-byte piece keeps only the first byte of the reply, because buildReadCommand asks
        // for 4 bytes in that case.
        return curPieceLength == 0x01 ? new byte[]{data[0]} : data;
    }

    @Override
    public byte checkResponse(byte[] response) {
        int curPieceLength = nextPieceLength();
        // For a piece longer than 1 byte, or a first byte of 12 or 0x0F, a 1-byte reply yields
        // 0x0F if it is 0x0F and 12 otherwise. A longer reply yields 0 only when its length equals
        // the piece length, else 12. For example, a 250-byte piece with a 249-byte reply gives 12.
        // A 1-byte piece with any other first byte yields 0.
        return curPieceLength != 0x01 || 12 == response[0] || 0x0F == response[0] ? (response.length == 1 ? (0x0F != response[0] ? (byte) 12 : 0x0F) : (response.length == curPieceLength ? (byte) 0 : (byte) 12)) : (byte) 0;
    }


    /**
     * 构造一个读取block所需的透传协议
     *
     * @param addr         读取的数据地址
     * @param targetLength 读取数据的长度
     * @return 用于读取数据的透传协议
     */
    public byte[] buildReadCommand(int addr, int targetLength) {
        byte[] transCmd = null;
        byte cmd = 0x75;
        byte addr0 = (byte) (addr >> 24);
        byte addr1 = (byte) (addr >> 16);
        byte addr2 = (byte) (addr >> 8);
        byte addr3 = (byte) (addr);
        // A one-byte read is sent as a 4-byte request. Apart from that, both branches build the
        // same 7-byte frame.
        if (targetLength == 1) {
            targetLength += 3;
            byte length1 = (byte) (targetLength >> 8);
            byte length2 = (byte) (targetLength);
            transCmd = new byte[]{cmd, addr0, addr1, addr2, addr3, length1, length2};
        } else {
            byte length1 = (byte) (targetLength >> 8);
            byte length2 = (byte) (targetLength);
            transCmd = new byte[]{cmd, addr0, addr1, addr2, addr3, length1, length2};
        }

        return transCmd;
    }

    /**
     * 下一段读取长度，每段最多 pieceLength 字节
     */
    public int nextPieceLength() {
        // E.g. length 600 in pieces of 250 gives 250, 250, then 100, and 0 once progress reaches
        // length.
        return progress + pieceLength < length ? pieceLength : length - progress;
    }

}
