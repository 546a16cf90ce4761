/*
 * Sends FlashReadProtocol read commands for a given start address inside WifiFrameWrapper frames
 * and unwraps each reply before the base class handles it.
 */
package com.evvirio.iot.sdk.protocol;

public class SingleBlockProtocol extends FlashReadProtocol implements CommandSource{
	final WifiFrameWrapper codec;
	public SingleBlockProtocol(int startAddr) {
		super(startAddr);
		// The codec takes this, so it is built once super(startAddr) has returned.
		codec = new WifiFrameWrapper(this);
	}

	@Override
	public byte[] buildReadCommand(int addr, int targetLength) {
		byte[] nfcCmd = super.buildReadCommand(addr, targetLength);
		return codec.wrapFrame(nfcCmd);
	}
	@Override
	public byte checkResponse(byte[] response) {
		// Only unwrapping decides here; a null payload yields 12 without calling the base check.
		byte[] payload = codec.onReceive(response);
		return payload == null ? (byte) 12 : super.checkResponse(payload);
	}
	
	
	@Override
	public byte[] onReceive(byte[] data) {
		
		byte[] bs = null;
		// A reply is passed on only if checkResponse returns 0 and unwrapping gives a payload;
		// otherwise null.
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
