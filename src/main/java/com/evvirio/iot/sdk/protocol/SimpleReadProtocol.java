/*
 * Wraps SimpleReadBase read commands in WifiFrameWrapper frames and unwraps replies, returning
 * null when the frame check fails or no payload comes out.
 */
package com.evvirio.iot.sdk.protocol;

public class SimpleReadProtocol extends SimpleReadBase implements CommandSource{
	final WifiFrameWrapper codec =  new WifiFrameWrapper(this);

	@Override
	public byte[] buildReadCommand(int addr, int targetLength) {
		byte[] nfcCmd = super.buildReadCommand(addr, targetLength);
		return codec.wrapFrame(nfcCmd);
	}

	@Override
	public byte checkResponse(byte[] response) {
		// Goes through this class's onReceive, so a reply must pass codec.checkResponse and the
		// base onReceive before the base check runs; a null result gives 12.
		byte[] payload = onReceive(response);
		return payload == null ? (byte) 12 : super.checkResponse(payload);
	}
	
	@Override
	public byte[] onReceive(byte[] data) {
		byte[] bs = null;
		if(codec.checkResponse(data) == 0){
			byte[] payload = codec.onReceive(data);
			if(payload != null)
				 bs = super.onReceive(payload);
		}
		return bs;
	}
	
	@Override
	public byte[] createResponseBuffer() {
		return new byte[9 + super.nextPieceLength()];
	}
}
