/*
 * Reads 15 bytes at address 0x1000 in a single piece with the command 0x7B 0x10, then rebuilds the
 * reply from 5-byte frames. onReceive replaces the base handling with joinFrames, which joins the
 * pieces that splitFrames cuts out.
 */
package com.evvirio.iot.sdk.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过 0x7B 0x10 命令读取数据
 */
public class ReadMemoryProtocol extends MemoryReadProtocol {

    final byte[] command = new byte[]{(byte) 0x7B, 0x10};

    public ReadMemoryProtocol() {
        super(0x1000, 15, 250);
    }

    @Override
    public byte[] buildReadCommand(int addr, int length) {

        byte apexCmd0 = command[0];
        byte apexCmd1 = command[1];
        // Only the low 16 bits of the address are sent, and the count goes as a big-endian u16, so
        // 0x1000 and 15 give 7B 10 10 00 00 0F.
        byte addr2 = (byte) (addr >> 8);
        byte addr3 = (byte) (addr);
        byte number1 = (byte) (length >> 8);
        byte number2 = (byte) (length);
        byte txbyte[] = {apexCmd0, apexCmd1, addr2, addr3, number1, number2};

        return txbyte;
    }

    @Override
    public byte[] onReceive(byte[] data) {
        return joinFrames(data);
    }

    /**
     * 将拆分出的各帧拼接为一个字节数组
     *
     * @param rawId 获取到的未处理过的数据
     * @return 拼接后的数据
     */
    byte[] joinFrames(byte[] rawId) {
        List<byte[]> framesList = splitFrames(rawId);
        int framesAmount = framesList.size();
        // Input under 5 bytes yields an empty list, and get(0) then throws
        // IndexOutOfBoundsException.
        byte[] tagId = framesList.get(0);
        for (int i = 1; i < framesAmount; i++) {
            byte[] nextFrames = framesList.get(i);
            byte[] idFrames = tagId;
            tagId = new byte[tagId.length + nextFrames.length];
            System.arraycopy(idFrames, 0, tagId, 0, idFrames.length);
            System.arraycopy(nextFrames, 0, tagId, idFrames.length, nextFrames.length);
        }
        return tagId;
    }

    List<byte[]> splitFrames(byte[] rawId) {
        List<byte[]> framesList = new ArrayList<>();
        int framesAmount = rawId.length / 5; // Separate according to 5 bytes
        for (int i = 0; i < framesAmount; i++) {
            // A frame that starts with 0x88 adds its next 3 bytes and the scan continues. The
            // first frame that does not adds its own first 4 bytes and ends the scan. So 88 a b c
            // x, d e f g y gives a b c d e f g.
            if (rawId[i * 5] != (byte) 0x88) {
                byte[] frames = new byte[4];
                System.arraycopy(rawId, i * 5, frames, 0, frames.length);
                framesList.add(frames);
                break;
            }
            byte[] frames = new byte[3];
            System.arraycopy(rawId, i * 5 + 1, frames, 0, frames.length);
            framesList.add(frames);
        }
        return framesList;
    }

}
