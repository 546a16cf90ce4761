/*
 * Builds frames with one of two prefixes, chosen by whether the protocol is still idle. While
 * idle, frames carry plainPrefix, and the reply is encrypted with the cipher's key, appended after
 * pieceBuffer and exposed as a stream positioned past pieceBuffer. After that, frames carry
 * cipherPrefix and replies are judged by the cipher's comparison.
 */
package com.evvirio.iot.sdk.protocol;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * 加密写入协议
 *
 */
public class EncryptedProtocol extends PieceWriter {
    byte[] plainPrefix;

    byte[] cipherPrefix;
    Cipher cipher;

    @Override
    public byte[] buildFrame(int addr, byte[] payload) {
        return isIdle() ? concat(plainPrefix, payload) : concat(cipherPrefix, payload);
    }

    /**
     * Returns a new array with identifyCmd first and payload after it, so a 2-byte prefix and a
     * 3-byte payload give 5 bytes.
     */
    protected byte[] concat(byte[] identifyCmd, byte[] payload) {
        byte[] cmd = new byte[identifyCmd.length + payload.length];
        System.arraycopy(identifyCmd, 0, cmd, 0, identifyCmd.length);
        System.arraycopy(payload, 0, cmd, identifyCmd.length, payload.length);
        return cmd;
    }

    @Override
    public byte[] onReceive(byte[] data) {
        if (isIdle()) {
            byte[] encryptBytes = cipher.encrypt(cipher.getKey(), data);
            byte[] buffer = new byte[pieceBuffer.length + encryptBytes.length];
            System.arraycopy(pieceBuffer, 0, buffer, 0, pieceBuffer.length);
            System.arraycopy(encryptBytes, 0, buffer, pieceBuffer.length, encryptBytes.length);
            dataStream = new ByteArrayInputStream(buffer);
            try {
                // Skipping the pieceBuffer bytes leaves the stream at the first encrypted byte,
                // while totalLength below still counts both parts.
                dataStream.skip(pieceBuffer.length);
            } catch (IOException e) {
                e.printStackTrace();
            }
            totalLength = buffer.length;
        }

        return data;
    }

    @Override
    public byte checkResponse(byte[] response) {
        // While idle every reply yields 0; afterwards the int from compareTo is cut to its low
        // byte.
        return (byte) (isIdle() ? 0 : cipher.compareTo(response));
    }

    protected EncryptedProtocol() {
        super(0, null, 0, null);
    }
}
