/*
 * Reads from a start address in 248-byte pieces, with 2041856 as the length cap, and stops at the
 * first 4-byte word of all 0xFF in a received piece. When that word is found, onReceive keeps only
 * the bytes before it, adds their count to progress, pins length to progress and sets done. From
 * then on advance does nothing.
 */
package com.evvirio.iot.sdk.protocol;

/**
 * 从起始地址连续读取数据，读到全为 0xFF 的 4 字节字时结束
 */
public class FlashReadProtocol extends MemoryReadProtocol {
    byte[] buffer;
    final int wordSize = 4;
    final byte[] erasedWord = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    boolean done = false;

    public FlashReadProtocol(int startAddr) {
        super(startAddr, 2041856, 248);
    }

    @Override
    public void advance() {
        if (!isDone()) {
            super.advance();
        }
    }

    @Override
    public boolean isDone() {
        return done;
    }

    boolean isErasedWord(byte[] src, int offset) {
        return src[offset] == erasedWord[0]
                && src[offset + 1] == erasedWord[1]
                && src[offset + 2] == erasedWord[2]
                && src[offset + 3] == erasedWord[3];
    }

    @Override
    public int getTotalLength() {
        // Until the end is found, the reported total stays one piece ahead of progress, so it
        // grows as reading goes on.
        return isDone() ? super.getProgress() : super.getProgress() + nextPieceLength();
    }

    @Override
    public int nextPieceLength() {
        return pieceLength;
    }

    @Override
    public byte[] onReceive(byte[] data) {
        buffer = super.onReceive(data);
        int thAmount = buffer.length / wordSize;

        // Words are checked at offsets 0, 4, 8 and so on, and trailing bytes shorter than a word
        // are not scanned. A 248-byte piece whose first all-0xFF word sits at offset 40 returns
        // its first 40 bytes.
        for (int th = 0, offset = 0; th < thAmount; th++) {
            if (isErasedWord(buffer, offset)) {
                progress += offset;
                length = progress;
                byte[] bs = new byte[offset];
                System.arraycopy(buffer, 0, bs, 0, bs.length);
                done = true;
                return bs;
            }
            offset += wordSize;
        }
        return buffer;
    }

}
