/*
 * Sends 0x71 0x02 once to fetch the device's voltage, error code, work mode and sample number. The
 * sent flag drives idle and done as in the other one-shot protocols, and rollback clears it.
 * onReceive decodes each reply into a new StatusInfo kept for getStatus. checkResponse passes
 * status 0x00, 0x01 and 0x0C through and maps any other first byte to 0.
 */
package com.evvirio.iot.sdk.protocol;

import com.evvirio.iot.sdk.util.ByteUtils;
import com.evvirio.iot.sdk.util.SdkLog;

/**
 * 获取设备的电压与当前工作状态
 */
public class StatusProtocol extends BaseProtocol {

    final byte[] command = new byte[]{(byte) 0x71, 0x02};
    final int minLength = 9;
    final byte statusOk = 0x00;
    final byte statusOne = 0x01;
    final byte statusTwelve = 0x0C;
    boolean sent = false;
    boolean success = false;
    StatusInfo status = null;

    public void clearFinished() {
        sent = false;
    }

    @Override
    public void advance() {
        sent = true;
    }

    @Override
    public boolean isIdle() {
        return !sent;
    }

    @Override
    public boolean isDone() {
        return sent;
    }

    @Override
    public byte[] getCommand() {
        return command;
    }


    @Override
    public void rollback() {
        clearFinished();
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
        SdkLog.debug("StatusProtocolImp receive= " + ByteUtils.toHexString(data));
        // Each reply replaces status, even a reply too short to parse. Such a reply leaves every
        // StatusInfo field at its default and raw null.
        status = new StatusInfo(data);
        return data;
    }

    @Override
    public byte checkResponse(byte[] response) {
        byte result = 0;
        SdkLog.debug("StatusProtocolImp checkout= " + ByteUtils.toHexString(response));
        // success is true only when the first byte is 0x00, and it is set before the status
        // mapping.
        success = response != null && response[0] == statusOk;
        switch (response[0]) {
            case statusOk:
            case statusOne:
            case statusTwelve:
                result = response[0];
                break;
            default:
                break;
        }
        return result;
    }

    public StatusInfo getStatus() {
        return status;
    }

    /**
     * 设备状态封装实体
     * <p>
     * <table>
     * <tr>
     * <th>序号</th>
     * <th>名称</th>
     * <th>类型</th>
     * <th>说明</th>
     * </tr>
     * <tr>
     * <td>01</td>
     * <td>voltage</td>
     * <td>Big u16</td>
     * <td>单位：10mv。例如：410表示电压为4.10V</td>
     * </tr>
     * <tr>
     * <td>02</td>
     * <td>error_code</td>
     * <td>u8</td>
     * <td>错误编码</td>
     * </tr>
     * <tr>
     * <td>03</td>
     * <td>work_mode</td>
     * <td>u8</td>
     * <td>当前工作模式</td>
     * </tr>
     * <tr>
     * <td>04</td>
     * <td>cur_s_num</td>
     * <td>Big u32</td>
     * <td>当前的样本序号</td>
     * </tr>
     * </table>
     * </p>
     *
     */
    public static class StatusInfo {

        /**
         * 电压
         */
        int voltage;
        /**
         * 错误代码
         */
        int errorCode;
        /**
         * 当前工作模式
         */
        int workMode;
        int sample;
        /**
         * 原始数据
         */
        byte[] raw;

        public StatusInfo(byte[] payloads) {
            parse(payloads);
        }

        void parse(byte[] payloads) {
            // Needs at least 9 bytes. Offset 0 is skipped, 1 and 2 hold the voltage, 3 the error
            // code, 4 the work mode, and the sample is read from offset 5 on.
            if (payloads != null && payloads.length >= 9) {
                raw = payloads;
                voltage = ByteUtils.bytesToShortAt(payloads, 1);
                // Error code and work mode are signed bytes, so values above 0x7F come out
                // negative.
                errorCode = payloads[3];
                workMode = payloads[4];
                sample = ByteUtils.bytesToInt(payloads, 5);
                System.out.println("VCC=" + voltage + " Error code=" + errorCode + " Work mode=" + workMode + " Current sample=" + sample);
            }
        }

        public float getVoltage() {
            // voltage is counted in units of 10 mV, so a raw 410 gives 4.10.
            return (float) voltage / 100f;
        }

        public byte[] getRaw() {
            return raw;
        }

    }
}
