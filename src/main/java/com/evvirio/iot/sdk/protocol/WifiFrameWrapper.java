/*
 * Wraps a protocol's commands in a 9-byte header and unwraps its replies, handing offset, length
 * and progress straight to that protocol. wrapFrame writes 0xAA, a zero byte, the protocol's
 * progress as a big-endian u32, the payload length plus 1 as a big-endian u16 and system code
 * 0x02, then the payload. On replies, checkResponse reads the code from byte 1, and onReceive cuts
 * the payload out from offset 9 using the length field.
 */
package com.evvirio.iot.sdk.protocol;

/**
 * Wifi 帧封装，帧结构:
 * <table border="1" cellspacing="0">
 * <tr class="hd">
 * <td>Start</td>
 * <td>Reserved</td>
 * <td colspan="4">Progress</td>
 * <td colspan="2">Payload Length</td>
 * <td>System Code</td>
 * <td>Payload</td>
 * </tr>
 * <tr>
 * <td align="center">0xAA</td>
 * <td align="center">0x00</td>
 * <td align="center" colspan="4">Big-Endian UInt32</td>
 * <td align="center" colspan="2">Big-Endian UInt16</td>
 * <td align="center"></td>
 * <td align="center">payload</td>
 * </tr>
 * </table>
 * <p>
 * 响应中的 SystemCode 为 0、2、4、8、16 时原样返回，其他值返回 0x11。
 */
public class WifiFrameWrapper implements ResponseChecker, CommandSource {
    BaseProtocol protocol;
    public WifiFrameWrapper(BaseProtocol mProtocol) {
        protocol = mProtocol;
    }

    @Override
    public int getBaseOffset() {
        return protocol.getBaseOffset();
    }

    @Override
    public int getTotalLength() {
        return protocol.getTotalLength();
    }

    @Override
    public int getProgress() {
        return protocol.getProgress();
    }

    @Override
    public byte[] onReceive(byte[] data) {
        byte[] payload = null;
        // The length field counts one byte more than the payload copied, so a field of 0x0010
        // copies 15 bytes from offset 9. The result is null when fewer than 8 bytes arrive, when
        // the field is under 2, or when the frame is too short for the copy.
        if (data.length >= 8) {
            int length1 = ((data[6]) & 0xFF) << 8;
            int length2 = ((data[7]) & 0xFF);
            int payloadLength = length1 + length2;
            int offset = 9;
            int copyLength = payloadLength - 1;
            if (payloadLength >= 2 && copyLength <= data.length - offset) {
                payload = new byte[copyLength];
                System.arraycopy(data, offset, payload, 0, payload.length);
            }
        }
        return payload;
    }

    @Override
    public byte checkResponse(byte[] response) {
        byte result;
        if (response == null || response.length < 2) {
            return (byte) 0x11;
        }
        switch (response[1]) {
            case (byte) 0:
            case (byte) 2:
            case (byte) 4:
            case (byte) 8:
            case (byte) 16:
                result = response[1];
                break;
            default:
                result = (byte) 0x11;
                break;
        }
        return result;
    }

    public byte[] wrapFrame(byte[] payload) {
        // Progress is read when the frame is built, so each frame carries how far the protocol had
        // got at that moment.
        int progress = protocol.getProgress();

        byte flag1 = (byte) (progress >> 24);
        byte flag2 = (byte) (progress >> 16);
        byte flag3 = (byte) (progress >> 8);
        byte flag4 = (byte) (progress);
        byte number1 = (byte) ((payload.length + 1) >> 8);
        byte number2 = (byte) ((payload.length + 1));
        byte sysCode = 0x02;
        byte wifiFront[] = {(byte) 0xAA, 0x00, flag1, flag2, flag3, flag4, number1, number2, sysCode};

        byte transCmd[] = new byte[payload.length + wifiFront.length];
        System.arraycopy(wifiFront, 0, transCmd, 0, wifiFront.length);
        System.arraycopy(payload, 0, transCmd, wifiFront.length, payload.length);

        return transCmd;
    }

    @Override
    public byte[] createResponseBuffer() {

        byte[] bs = null;
        // EncryptedProtocol is tested before PieceWriter because it is itself a PieceWriter. Any
        // other protocol must be a MemoryReadProtocol for the cast to succeed, and then gets 9
        // header bytes plus its next piece length.
        if (protocol instanceof EncryptedProtocol) {
            bs = new byte[16 + 1];
        } else if (protocol instanceof PieceWriter) {
            bs = new byte[10];
        } else {
            bs = new byte[9 + ((MemoryReadProtocol) protocol).nextPieceLength()];
        }
        return bs;
    }
}
