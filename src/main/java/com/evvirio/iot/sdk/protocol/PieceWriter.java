/*
 * Streams a byte array to a device as write commands, one piece of at most pieceLength bytes at a
 * time. getCommand frames the current piece with an opcode and a 4-byte address, advance moves
 * address and progress past it and reads the next piece, and rollback rewinds to a 1024-byte
 * boundary to resend. In quick mode, once all data is sent the next getCommand returns a single
 * 0x7e byte, and only then does isDone report true.
 */
package com.evvirio.iot.sdk.protocol;

import com.evvirio.iot.sdk.util.SdkLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes a byte array piece by piece, starting at a given address.
 */
public class PieceWriter extends BaseProtocol {
    
    protected final int startAddress;

    protected int writeAddress = 0;
    protected int progress = 0;

    /**
     * Rewound by reset and skipped forward by rollback; with no mark set, ByteArrayInputStream
     * resets to offset 0.
     */
    protected InputStream dataStream;

    protected int totalLength;
    protected final int pieceLength;
    /**
     * The piece the next getCommand sends; getCommand may replace it with a padded copy.
     */
    protected byte[] pieceBuffer;
    protected final WriteMode mode;
    /**
     * Set when the quick-mode finishing command is built and cleared by rollback.
     */
    boolean quickDone;

    public PieceWriter(int startAddr, byte[] data, int pieceLength, WriteMode overWriteMode) {
        checkStartAddress(startAddr);
        startAddress = startAddr;
        writeAddress = startAddr;

        this.dataStream = new ByteArrayInputStream(data);
        this.totalLength = data.length;
        this.pieceLength = pieceLength;
        this.mode = overWriteMode;
        restart();
    }

    private void checkStartAddress(int startAddress) {
        // Out-of-range addresses are only logged and construction continues; 2041856 equals 1994 ×
        // 1024.
        if (startAddress < 0 || startAddress > 2041856) {
            SdkLog.error("Write address error,start address overflow");
        }

    }
    @Override
    public int getBaseOffset() {
        return 1;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public int getTotalLength() {
        return totalLength;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public byte[] onReceive(byte[] data) {
        return data;
    }

    @Override
    public byte checkResponse(byte[] response) {
        byte status = 0;
        // The first byte is returned only when it is one of the listed codes; any other value
        // gives 0, the same as a listed 0. An empty response throws
        // ArrayIndexOutOfBoundsException.
        switch (response[0]) {
            case 0:
            case 4:
            case 12:
            case 15:
            case 48:
            case 51:
            case 52:
                status = response[0];
                break;
            default:
                break;
        }
        return status;
    }

    public void restart() {
        // Rewinds the stream and reloads the first piece; writeAddress and progress keep their
        // values.
        try {
            dataStream.reset();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        pieceBuffer = readPiece(pieceLength);
    }

    @Override
    public void advance() {
        // Adds the length of the piece actually sent, padding included: with 10 bytes and
        // pieceLength 8, the second piece is 2 bytes padded to 4, so progress ends at 12, past
        // totalLength.
        writeAddress += pieceBuffer.length;
        progress += pieceBuffer.length;
        pieceBuffer = readPiece(pieceLength);
    }

    @Override
    public boolean isIdle() {
        return progress == 0;
    }

    @Override
    public boolean isDone() {
        // Normal mode is done once progress reaches totalLength; quick mode also needs quickDone,
        // which buildFrame sets only when it emits the finishing 0x7e.
        boolean done = true;
        if (mode == WriteMode.MODE_NORMAL) {
            if (progress < totalLength) {
                done = false;
            }
        } else {
            if (progress < totalLength || !quickDone) {
                done = false;
            }
        }
        return done;
    }

    @Override
    public byte[] getCommand() {
        // Only a short last piece is padded; full pieces go out as read.
        pieceBuffer = pieceBuffer.length < pieceLength ? padToWordSize(pieceBuffer) : pieceBuffer;
        System.out.println("writeAddress= " + writeAddress + " Progress= " + progress + " Target= " + totalLength);
        return buildFrame(writeAddress, pieceBuffer);
    }

    /**
     * Returns fewer than length bytes only when the stream ends. When the data is used up, it
     * returns an empty array.
     */
    byte[] readPiece(int length) {
        byte[] payload = new byte[length];
        int i = 0;
        // read may return fewer bytes than asked, so the loop keeps reading until the piece is
        // full or the stream ends.
        while (i < length) {
            try {
                int temp = dataStream.read(payload, i, length - i);
                if (temp == -1) { // 数据被读完
                    byte[] bs = new byte[i];
                    System.arraycopy(payload, 0, bs, 0, bs.length);
                    return bs;
                }
                i += temp;
            } catch (IOException e) {
                e.printStackTrace();
                break; // 读取出错返回之前结果
            }
        }
        return payload;
    }

    /** Pads content with 0xff up to a multiple of 4 bytes. */
    static byte[] padToWordSize(byte[] content) {
        int fix;
        // For example 6 bytes: fix is 2, fixLength 8, and bytes 6 and 7 become 0xff; lengths
        // already a multiple of 4, including 0, come back unchanged.
        if (0 != (fix = content.length % 4)) {
            int fixLength = content.length - fix + 4;
            byte[] fixData = new byte[fixLength];
            System.arraycopy(content, 0, fixData, 0, content.length);
            byte FF = (byte) 0xff;
            for (int i = content.length; i < fixLength; i++) {
                fixData[i] = FF;
            }
            content = fixData;
        }
        return content;
    }

    public static enum WriteMode {
        MODE_NORMAL(0), MODE_QUICK(1);
        int mode;

        private WriteMode(int mode) {
            this.mode = mode;
        }
    }

    @Override
    public void rollback() {
        if (mode == WriteMode.MODE_NORMAL) {
            // Normal mode rounds down to the block start, so 5000 becomes 4096; quick mode first
            // steps back one piece, so 4200 with pieceLength 256 gives 3944, then 3072.
            writeAddress = (writeAddress / 1024) * 1024;
        } else {
            writeAddress = (writeAddress - pieceLength) / 1024 * 1024;
        }
        // A write that began inside a block goes back no further than its start.
        writeAddress = Math.max(writeAddress, startAddress);
        // progress is recomputed from the address so the stream can be skipped to the matching
        // byte and the piece reread.
        progress = writeAddress - startAddress;
        try {
            dataStream.reset();
            dataStream.skip(progress);
            pieceBuffer = readPiece(pieceLength);
        } catch (IOException e) {
            e.printStackTrace();
        }
        quickDone = false;
    }


    protected byte[] buildFrame(int addr, byte[] payload) {
        byte[] transieveData;
        // The finishing command ignores addr and payload.
        if (progress >= totalLength && mode == WriteMode.MODE_QUICK) {
            // quick mode: a single finishing command once all data is sent
            quickDone = true;
            transieveData = new byte[] { 0x7e };
        } else {
            // The address follows the opcode big-endian, so 0x00012345 becomes 00 01 23 45, a
            // 5-byte header before the payload.
            int opcode = (mode == WriteMode.MODE_NORMAL) ? 122 : 121;
            byte addr0 = (byte) (addr >> 24);
            byte addr1 = (byte) (addr >> 16);
            byte addr2 = (byte) (addr >> 8);
            byte addr3 = (byte) (addr);
            byte[] writeHead = new byte[] {
                    (byte) opcode,
                    addr0, addr1, addr2, addr3 };

            transieveData = new byte[writeHead.length + payload.length];
            System.arraycopy(writeHead, 0, transieveData, 0, writeHead.length);
            System.arraycopy(payload, 0, transieveData, writeHead.length, payload.length);
        }
        return transieveData;
    }
}
