/*
 * Reads memory through MemoryReadProtocol's paging, with each read command wrapped in a
 * WifiFrameWrapper frame and each reply unwrapped before the base class sees it. onReceive returns
 * null when the frame check fails or unwrapping yields nothing.
 */
package com.evvirio.iot.sdk.protocol;

public class PagedReadProtocol extends MemoryReadProtocol implements CommandSource{
	WifiFrameWrapper codec = new WifiFrameWrapper(this);

	public PagedReadProtocol(int startAddr, int length, int pieceLength) {
		super(startAddr, length, pieceLength);
	}
	
	@Override
	public byte[] buildReadCommand(int addr, int targetLength) {
		byte[] payload = super.buildReadCommand(addr, targetLength);
		return codec.wrapFrame(payload);
	}
	
	@Override
	public byte[] onReceive(byte[] data) {
		byte[] bs = null;

		if (codec.checkResponse(data) == 0) {
			byte[] payload = codec.onReceive(data);
			if(payload != null){
				 bs = super.onReceive(payload);
			}
				
		}
		
		return bs;
	}

	
	@Override
	public byte checkResponse(byte[] response) {
		// Only unwrapping is tried here; codec.checkResponse is not consulted.
		byte[] payload = codec.onReceive(response);
		// 12: frame could not be unwrapped
		return payload == null ? (byte) 12 :super.checkResponse(payload);
	}
	@Override
	public byte[] createResponseBuffer() {
		// 9 bytes of framing plus the next piece
		return new byte[9 + super.nextPieceLength()];
	}

}
