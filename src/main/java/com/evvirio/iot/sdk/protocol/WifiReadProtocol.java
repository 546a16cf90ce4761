/*
 * Runs ReadMemoryProtocol's 0x7B 0x10 read inside WifiFrameWrapper frames. Requests are wrapped,
 * and replies are unwrapped before frame joining and the base status check.
 */
package com.evvirio.iot.sdk.protocol;

public class WifiReadProtocol extends ReadMemoryProtocol implements CommandSource {
    WifiFrameWrapper wrapper = new WifiFrameWrapper(this);

    @Override
    public byte[] buildReadCommand(int addr, int length) {
        return wrapper.wrapFrame(super.buildReadCommand(addr, length));
    }

    @Override
    public byte[] onReceive(byte[] data) {
        byte[] bs = null;
        if (wrapper.checkResponse(data) == 0) {
            byte[] payload = wrapper.onReceive(data);
            if (payload != null) {
                bs = super.onReceive(payload);
            }
        }

        return bs;
    }

    @Override
    public byte checkResponse(byte[] response) {
        // A reply whose payload cannot be cut out gives 0xFF. Unlike onReceive, this path does not
        // check the status byte first.
        byte[] paylaod = wrapper.onReceive(response);
        return paylaod == null ? ((byte) 0xFF) : super.checkResponse(paylaod);
    }

    @Override
    public byte[] createResponseBuffer() {
        return wrapper.createResponseBuffer();
    }
}
