/*
 * Sends PieceWriter write commands inside WifiFrameWrapper frames: PieceWriter.getCommand calls
 * buildFrame, which this class overrides to wrap the result.
 */
package com.evvirio.iot.sdk.protocol;

public class WriteProtocol extends PieceWriter implements CommandSource {
	WifiFrameWrapper codec;

	public WriteProtocol(int startAddr, byte[] data, int pieceLength, WriteMode mode) {
		super(startAddr, data, pieceLength, mode);
		// The super constructor only calls restart, which never reaches buildFrame, so codec is
		// set before any frame is built.
		codec = new WifiFrameWrapper(this);
	}

	@Override
	public byte[] buildFrame(int addr, byte[] payload) {
		byte[] nfcCmd = super.buildFrame(addr, payload);
		return codec.wrapFrame(nfcCmd);
	}
	@Override
	public byte[] onReceive(byte[] data) {
		byte[] bs;
		if(codec.checkResponse(data) == 0){
			byte[] payload = codec.onReceive(data);
			 // PieceWriter.onReceive returns its input, so the result is the unwrapped payload,
			 // which may be null.
			 bs = super.onReceive(payload);
			
		}else 
			 bs =  null;
		return bs;
	}
	 @Override
	public byte[] createResponseBuffer() {
		
		return codec.createResponseBuffer();
	}
}
