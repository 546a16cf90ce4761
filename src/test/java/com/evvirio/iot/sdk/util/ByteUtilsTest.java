/*
 * Checks ByteUtils conversions: the byte order of shorts and ints, UTF-16 names, and decoding an
 * accuracy from a decimals byte and a digits byte.
 */
package com.evvirio.iot.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteUtilsTest {
    @Test
    public void bigEndianShortsKeepTheLowByteUnsigned() {
        // 511 is 0x01FF: high byte first, and the read takes 0xFF as 255, not -1.
        assertArrayEquals(new byte[]{0x01, (byte) 0xFF}, ByteUtils.shortToBytes((short) 511));
        assertEquals(511, ByteUtils.bytesToShortAt(new byte[]{0, 0x01, (byte) 0xFF}, 1));
    }

    @Test
    public void utf16NamesRoundTripLowByteFirst() {
        byte[] bytes = ByteUtils.toUtf16Bytes("AB");
        // Low byte first: A is 0x41 0x00.
        assertArrayEquals(new byte[]{0x41, 0, 0x42, 0}, bytes);
        assertEquals("AB", ByteUtils.fromUtf16Bytes(bytes));
    }

    @Test
    public void accuracyIsDigitsOverTenToTheDecimals() {
        // The second byte over 10 to the first: 1 / 100 = 0.01, and byte 150 read as unsigned
        // gives 150 / 100 = 1.5.
        assertEquals(0.01f, ByteUtils.decodeAccuracy(new byte[]{2, 1}), 1e-6f);
        assertEquals(1.5f, ByteUtils.decodeAccuracy(new byte[]{2, (byte) 150}), 1e-6f);
    }

    @Test
    public void anIntIsReadLowByteFirstFromItsOffset() {
        // Bytes 5 to 8 are 0x20 0x01 0x00 0x00, which low byte first is 0x00000120 = 288.
        assertEquals(288, ByteUtils.bytesToInt(new byte[]{0, 1, 2, 3, 4, 0x20, 0x01, 0, 0, 7}, 5));
    }
}
