/*
 * Checks the byte frames the protocol classes build and the replies they accept. Wi-Fi reads and
 * writes wrap the tag command in a 9-byte header (AA, status, four bytes, a length counting the
 * command plus one, then 2), while the NFC memory read and piece writer send the bare command.
 * Firmware parsing, finding a URI in an NDEF TLV, rollback and a missing time-sync reply are
 * covered too.
 */
package com.evvirio.iot.sdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolFramesTest {
    /**
     * Narrows each int to a byte so values such as 0xAA and 0xFA can be written as unsigned.
     */
    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void aWifiReadIsFramedAndItsReplyUnwrapped() {
        PagedReadProtocol read = new PagedReadProtocol(2048, 1024, 250);
        // Header AA 00 00 00 00 00, length 0x0008 (seven command bytes plus one), 02, then command
        // 0x75 with address 0x00000800 = 2048 and length 0x00FA = 250.
        assertArrayEquals(bytes(0xAA, 0, 0, 0, 0, 0, 0, 8, 2, 0x75, 0, 0, 8, 0, 0, 0xFA), read.getCommand());
        byte[] reply = read.createResponseBuffer();
        assertEquals(9 + 250, reply.length);
        // Reply header with length 0xFB = 251, payload plus one, and status 0 in byte 1.
        System.arraycopy(bytes(0xAA, 0, 0, 0, 0, 0, 0, 0xFB, 2), 0, reply, 0, 9);
        Arrays.fill(reply, 9, reply.length, (byte) 0x5A);
        assertEquals(0, read.checkResponse(reply));
        assertEquals(250, read.onReceive(reply).length);
        // A non-zero byte 1 makes onReceive give null.
        reply[1] = 1;
        assertNull(read.onReceive(reply));
        // A reply cut to 100 bytes must give 12 from checkResponse instead of 0.
        assertEquals(12, new PagedReadProtocol(2048, 1024, 250).checkResponse(Arrays.copyOf(reply, 100)));
    }

    @Test
    public void aWifiWriteReplyIsOneStatusByte() {
        WriteProtocol write = new WriteProtocol(3072, new byte[10], 244, PieceWriter.WriteMode.MODE_NORMAL);
        // The reply is a 9-byte header plus one status byte, so 10 bytes; its length field is 2
        // and a status of 0 is accepted.
        assertEquals(1, write.getType());
        assertEquals(10, write.createResponseBuffer().length);
        assertEquals(0, write.checkResponse(bytes(0xAA, 0, 0, 0, 0, 0, 0, 2, 2, 0)));
    }

    @Test
    public void firmwareNumbersAreUnsignedBigEndian() {
        // After the first three bytes come big-endian unsigned shorts: 0x012C = 300, 0x0190 = 400,
        // 0x00C8 = 200.
        FirmwareVersionProtocol.FirmwareInfo info = new FirmwareVersionProtocol()
                .parseFirmware(bytes(0x0A, 2, 5, 0x01, 0x2C, 0x01, 0x90, 0x00, 0xC8, 1, 2, 1, 3));
        assertEquals("TypeA2.5", info.getVersion());
        assertEquals(300, info.getBuildNumber());
        assertEquals(400, info.getPatchLevel());
        assertEquals(200, info.getChecksum());
    }

    @Test
    public void theUriIsTheNdefMessageInItsTlv() {
        String uri = "http://nfc.labelvendor.example/app/temprecordlabel";
        byte[] ndef = new NdefMessage(NdefRecord.createUri(uri)).toByteArray();
        byte[] block = new byte[250];
        Arrays.fill(block, (byte) 0xFF);
        // A type 0x03 TLV with a one-byte length, the NDEF message, then the 0xFE terminator; the
        // rest of the block stays 0xFF.
        block[0] = 0x03;
        block[1] = (byte) ndef.length;
        System.arraycopy(ndef, 0, block, 2, ndef.length);
        block[2 + ndef.length] = (byte) 0xFE;
        SimpleReadBase read = new SimpleReadBase();
        assertEquals(uri, read.parseUri(block).toString());
        // An all-0xFF block must give null.
        Arrays.fill(block, (byte) 0xFF);
        assertNull(read.parseUri(block));
    }

    @Test
    public void aRollbackStepsBackOverThePieceLastSentAndNotBeforeTheStart() {
        MemoryReadProtocol read = new MemoryReadProtocol(0, 600, 250);
        // Reads 600 bytes in pieces of 250: progress goes 250, 500, and a rollback returns to 250;
        // two more advances reach 500 and 600, and rolling back over the 100-byte last piece gives
        // 500, so the command reads 100 bytes at 0x000001F4.
        read.advance();
        read.advance();
        read.rollback();
        assertEquals(250, read.getProgress());
        read.advance();
        read.advance();
        read.rollback();
        assertEquals(500, read.getProgress());
        assertArrayEquals(bytes(0x75, 0, 0, 0x01, 0xF4, 0, 100), read.getCommand());

        PieceWriter write = new PieceWriter(1500, new byte[2000], 256, PieceWriter.WriteMode.MODE_NORMAL);
        // Writing 2000 bytes in 256-byte pieces, two advances and a rollback must leave progress
        // at 0, and the command starts with 122 and the four-byte address 0x000005DC = 1500.
        write.advance();
        write.advance();
        write.rollback();
        assertEquals(0, write.getProgress());
        assertArrayEquals(bytes(122, 0, 0, 0x05, 0xDC), Arrays.copyOf(write.getCommand(), 5));
    }

    @Test
    public void noTimeSyncReplyIsAFailure() {
        // A null reply must give 0.
        assertEquals(0, new TimeSyncProtocol().checkResponse(null));
    }
}
