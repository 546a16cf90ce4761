/*
 * Sends the StatusProtocol command inside a WifiFrameWrapper frame and unwraps replies, logging
 * each raw frame in hex before handling it.
 */
package com.evvirio.iot.sdk.protocol;

import com.evvirio.iot.sdk.util.ByteUtils;
import com.evvirio.iot.sdk.util.SdkLog;

public class WifiStatusProtocol extends StatusProtocol implements CommandSource{
	WifiFrameWrapper codec = new WifiFrameWrapper(this);
	@Override
	public byte[] getCommand() {
		return codec.wrapFrame(super.getCommand());
	}
	
	@Override
	public byte[] onReceive(byte[] data) {
		byte[] bs = null;
		SdkLog.debug("WifiStatusProtocolImp receive= " + 
		ByteUtils.toHexString(data));
		
		// Null is returned when the frame check fails or unwrapping gives no payload.
		if(codec.checkResponse(data) == 0){
			byte[] payload = codec.onReceive(data);
			if(payload != null)
				bs = super.onReceive(payload);
				
		}
		return bs;
	}

	@Override
	public byte checkResponse(byte[] response) {
		
		SdkLog.debug("WifiStatusProtocolImp checkout= " + 
				ByteUtils.toHexString(response));
		// Unlike onReceive, only unwrapping decides here; checkResponse is not called.
		byte[] payload = codec.onReceive(response);
		return payload == null ? (byte) 12 : super.checkResponse(payload);
	}
	@Override
	public byte[] createResponseBuffer() {
		// Fixed at 18 bytes, unlike the read protocols, whose buffer size follows nextPieceLength.
		return new byte[9 + 9];
	}
}
