/*
 * Fixes the read address at URI_ADDRESS through the superclass constructor, and parseUri turns the
 * bytes read there into a Uri.
 */
package com.evvirio.iot.sdk.protocol;

import android.net.Uri;
import android.nfc.NdefMessage;

import java.util.Arrays;

/**
 * Reads the card's URI. It is an NDEF message in a TLV (03, length, message, FE) at the start of
 * the card's last 1024-byte block, 1993 * 1024, which the boot region, the page table and the
 * sample data never use.
 */
public class SimpleReadBase extends MemoryReadProtocol {
    public static final int URI_ADDRESS = 1993 * 1024;

    public SimpleReadBase() {
        super(URI_ADDRESS, 250, 250);
    }

    /**
     * The first URI record of the message, or null when the bytes hold none.
     */
    public Uri parseUri(byte[] data) {
        try {
            if (data[0] != 0x03) {
                return null;
            }
            // data[1] is a single length byte, 0 to 255 after masking, so 03 0D means a 13-byte
            // message at indices 2 to 14. Any failure, such as too few bytes, a malformed message
            // or no records, ends in the catch and gives null.
            NdefMessage message = new NdefMessage(Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xFF)));
            return message.getRecords()[0].toUri();
        } catch (Exception e) {
            return null;
        }
    }
}
