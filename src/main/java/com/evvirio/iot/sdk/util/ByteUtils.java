/*
 * Converts strings and numbers to and from byte arrays, and formats bytes as hex or decimal text.
 * Strings use two bytes per char, low byte first. shortToBytes, bytesToShort, bytesToShortAt and
 * intToBytes put the high byte first, while bytesToInt reads the low byte first.
 */
package com.evvirio.iot.sdk.util;

public class ByteUtils {
    public static byte[] toUtf16Bytes(String fileName) {
        int length = fileName.length();
        byte[] dst = new byte[length << 1];
        for (int i = 0; i < length; i++) {
            int data = fileName.charAt(i);
            int j = i << 1;
            // Each char becomes two bytes, low byte first, so 'A' (0x0041) becomes 0x41, 0x00. A
            // surrogate pair becomes two separate chars of two bytes each.
            dst[j] = (byte) (data & 0xff);
            dst[j + 1] = (byte) (data >> 8 & 0xff);
        }
        return dst;
    }

    public static String fromUtf16Bytes(byte[] src) {
        int cardNameLength = src.length;
        // An odd trailing byte is dropped by the halving.
        char[] nameChars = new char[cardNameLength >> 1];
        for (int j = 0; j < nameChars.length; j++) {
            nameChars[j] = (char) ((src[j << 1] & 0xff) + ((src[(j << 1) + 1] & 0xff) << 8));
        }
        String cardName = new String(nameChars);
        return cardName;
    }

    public static String toHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            sb.append(byteToHex(b));
        }
        return sb.toString();
    }

    public static String toDecimalString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        for (byte b : src) {
            // Bytes stay signed and get no separator, so 0xFF gives "-1" and the bytes 1, 2 give
            // "12".
            Integer num = 0x00 + b;
            sb.append(num.toString());
        }
        return sb.toString();
    }

    public static String byteToHex(byte tempbyte) {
        int tempint = (tempbyte & 0xFF);
        String tempStr = Integer.toHexString(tempint);
        StringBuilder sb = new StringBuilder();
        // Pads to two lowercase digits, so 0x0A gives "0a".
        if (tempStr.length() == 1) {
            sb.append("0");
        }
        sb.append(tempStr);
        return sb.toString();
    }


    //将高位的short放在前，低位的放在后
    public static byte[] shortToBytes(short normalShort) {
        byte short0 = (byte) (normalShort >> 8);
        byte short1 = (byte) (normalShort);
        byte[] toHighShort = {short0, short1};
        return toHighShort;
    }

    //将高位的short放在前，低位的放在后
    public static short bytesToShort(byte[] data) {
        // The sign that data[0] brings in is cut off by the cast to short, so 0x12, 0x34 gives
        // 0x1234.
        return (short) ((data[0] << 8) + (data[1] & 0x00FF));
    }

    //将高位的short放在前，低位的放在后
    public static short bytesToShortAt(byte[] data, int offest) {
        return (short) ((data[offest] << 8) + (data[offest + 1] & 0x00FF));
    }

    public static byte[] intToBytes(int normalInt) {
        byte int0 = (byte) (normalInt >> 24);
        byte int1 = (byte) (normalInt >> 16);
        byte int2 = (byte) (normalInt >> 8);
        byte int3 = (byte) (normalInt);
        // 0x01020304 becomes the bytes 1, 2, 3, 4.
        byte[] toLowInt = {int0, int1, int2, int3};
        return toLowInt;
    }

    /**
     * Reads the four bytes from offset, low byte first, the opposite order to intToBytes. Fewer
     * bytes before the end of the array give a smaller value.
     */
    public static int bytesToInt(byte[] data, int offset) {
        int num = 0;
        for (int i = offset; i < data.length && i < offset + 4; i++) {
            num += ((data[i] & 0xFF) << ((i - offset) * 8));
        }
        return num;
    }


    /**
     * 解予精度
     */
    public static float decodeAccuracy(byte[] accuracyBytes) {
        // The first byte gives the number of decimal places and the second gives the unsigned
        // digits, so the bytes 2, 150 decode to 1.5.
        int decimalSize = (accuracyBytes[0] & 0xff);
        int size = (accuracyBytes[1] & 0xFF);
        return (float) (size / Math.pow(10, decimalSize));
    }

}
