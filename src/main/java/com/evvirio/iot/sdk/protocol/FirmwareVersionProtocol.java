/*
 * Requests firmware details with the single byte 0x77 and turns the reply into a FirmwareInfo. As
 * in the other one-shot protocols, advance marks the command sent, which makes it done and ends
 * idle, and rollback clears the mark; offset, length and progress are always 0. A reply passes
 * checkResponse only when it is non-null and at least 9 bytes, otherwise the result is 12.
 * parseFirmware then decodes the fields from fixed offsets.
 */
package com.evvirio.iot.sdk.protocol;

import com.evvirio.iot.sdk.util.ObjectUtils;

/**
 * 获取固件版本号，固件信息结构如下:
 * <br/>
 * <table>
 * <tr>
 * <td>00 u8</td>
 * <td>固件类型</td>
 * </tr>
 * <tr>
 * <td>01 u8</td>
 * <td>主版本号</td>
 * </tr>
 * <tr>
 * <td>02 u8</td>
 * <td>次版本号</td>
 * </tr>
 * <tr>
 * <td>03~04 u16</td>
 * <td>固件BUILD版本</td>
 * </tr>
 * <tr>
 * <td>05~06 u16</td>
 * <td>固件更新版本</td>
 * </tr>
 * <tr>
 * <td>07~08 u16</td>
 * <td>固件校验值</td>
 * </tr>
 * <tr>
 * <td>09~12</td>
 * <td>可选的芯片版本与ROM版本</td>
 * </tr>
 * </table>
 */
public class FirmwareVersionProtocol extends BaseProtocol {

    final int code13 = 13;
    final byte code12 = 12;
    final byte code0 = (byte) 0;

    boolean sent = false;

    @Override
    public void advance() {
        sent = true;
    }

    @Override
    public boolean isIdle() {
        return !isDone();
    }

    @Override
    public boolean isDone() {
        return sent;
    }

    @Override
    public byte[] getCommand() {
        return new byte[]{(byte) 0x77};
    }

    @Override
    public void rollback() {
        sent = false;
    }

    @Override
    public int getBaseOffset() {
        return 0;
    }

    @Override
    public int getTotalLength() {
        return 0;
    }

    @Override
    public int getProgress() {
        return 0;
    }

    @Override
    public byte[] onReceive(byte[] data) {
        return data;
    }

    @Override
    public byte checkResponse(byte[] response) {
        // The 9-byte floor covers offsets 0 to 8, the last bytes that FirmwareInfo always reads.
        return ObjectUtils.isNull(response) || response.length < 9 ? code12 : 0;
    }

    /**
     * 根据获取的固件信息生成固件详情
     *
     * @param data 固件信息
     * @return 固件详情
     */
    public FirmwareInfo parseFirmware(byte[] data) {
        return new FirmwareInfo(data);
    }

    /**
     * Firmware information
     *
     */
    public static class FirmwareInfo {
        String version;
        /**
         * Firmware BUILD version
         */
        int buildNumber;
        /**
         * Firmware update version
         */
        int patchLevel;
        /**
         * Firmware check value
         */
        int checksum;

        String chipVersion;
        String romVersion;

        byte[] raw;

        public FirmwareInfo(byte[] firmwareInf) {
            // Null or short input leaves every field at its default, null strings and zero ints,
            // and only prints a notice.
            if (!ObjectUtils.isNull(firmwareInf) && firmwareInf.length >= 9) {
                this.raw = firmwareInf;
                this.version = parseVersion(firmwareInf);
                this.buildNumber = parseBuildNumber(firmwareInf);
                this.patchLevel = parsePatchLevel(firmwareInf);
                this.checksum = parseChecksum(firmwareInf);
                this.chipVersion = parseChipVersion(firmwareInf);
                this.romVersion = parseRomVersion(firmwareInf);
            } else {
                System.out.print("版本信息数据长度不足");
            }
        }

        private String parseVersion(byte[] firmwareInf) {

            // Any type byte other than 0x0A gives TypeB. For example bytes 0x0A, 0x01, 0x02 give
            // TypeA1.2; the bytes are signed, so 0x80 would appear as -128.
            String verType = firmwareInf[0] == 0x0A ? "TypeA" : "TypeB";
            return verType + (int) firmwareInf[1] + "." + (int) firmwareInf[2];
        }

        private int parseBuildNumber(byte[] firmwareInf) {
            // Big-endian u16 from bytes 3 and 4: 0x01, 0x02 gives 258. Only the low byte is
            // masked, so a high byte of 0x80 or more gives a negative value.
            return (firmwareInf[3] << 8) + (firmwareInf[4] & 0xFF);
        }

        private int parsePatchLevel(byte[] firmwareInf) {
            // Same layout as the build number, taken from bytes 5 and 6.
            return (firmwareInf[5] << 8) + (firmwareInf[6] & 0xFF);
        }

        private int parseChecksum(byte[] firmwareInf) {
            // Same layout again, taken from bytes 7 and 8.
            return (firmwareInf[7] << 8) + (firmwareInf[8] & 0xFF);
        }

        private String parseChipVersion(byte[] firmwareInf) {
            // Optional bytes 9 and 10; replies under 11 bytes fall back to "1.0". Each byte is
            // unpadded lowercase hex, so 0x0A, 0x01 gives a.1.
            return firmwareInf.length < 11 ? "1.0" : (toHex(firmwareInf[9]) + "." + toHex(firmwareInf[10]));
        }

        private String parseRomVersion(byte[] firmwareInf) {
            // Optional bytes 11 and 12, with the same "1.0" fallback for replies under 13 bytes.
            return firmwareInf.length < 13 ? "1.0" : (toHex(firmwareInf[11]) + "." + toHex(firmwareInf[12]));
        }

        public String toHex(byte tempbyte) {
            // Masking to 0..255 stops negative bytes from printing as ffffffxx; there is no
            // leading zero, so 0x05 gives 5.
            int tempint = tempbyte & 0x0ff;
            return Integer.toHexString(tempint);
        }

        public String getVersion() {
            return version;
        }

        public int getBuildNumber() {
            return buildNumber;
        }

        public int getPatchLevel() {
            return patchLevel;
        }

        public int getChecksum() {
            return checksum;
        }

        public String getChipVersion() {
            return chipVersion;
        }

        public String getRomVersion() {
            return romVersion;
        }

        public byte[] getRaw() {
            return raw;
        }
    }

}
