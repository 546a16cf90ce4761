/*
 * Sends the firmware query inside a WifiFrameWrapper frame and unwraps replies before the base
 * length check. onReceive returns null unless the status byte checks as 0 and a payload can be cut
 * out, and checkResponse turns that null into 0x0C.
 */
package com.evvirio.iot.sdk.protocol;

public class WifiFirmwareProtocol extends FirmwareVersionProtocol implements CommandSource {
    final WifiFrameWrapper wrapper = new WifiFrameWrapper(this);


    @Override
    public byte[] getCommand() {
        return wrapper.wrapFrame(super.getCommand());
    }

    @Override
    public byte checkResponse(byte[] response) {
        byte[] payload = onReceive(response);
        return payload == null ? 0x0C : super.checkResponse(payload);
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
    public byte[] createResponseBuffer() {
        int length = 9;
        // This is 9 header bytes plus 13 payload bytes, enough for the longest firmware reply with
        // chip and ROM versions.
        return new byte[length + 13];
    }
}
