/*
 * Holds a 1024-byte big-endian image of a card's boot area: an 8-byte header of 4 magic bytes then
 * 4 version bytes, 16-bit fields at fixed offsets from 8 to 48, a BCD timestamp at 28, a name
 * length at 290 and a UTF-16 name from 292. initDefaults builds a default image, load and verify
 * copy device bytes over it and check the header, and the getters read fields back by absolute
 * offset. Several getters and hasValidHeader move the buffer position, so methods that use
 * relative put or get set the position themselves before doing so.
 */
package com.evvirio.iot.sdk.block;

import com.evvirio.iot.sdk.util.BcdDates;
import com.evvirio.iot.sdk.util.ByteUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.DataFormatException;

public class BootRegion {

	/**
	 * Together with versionBytes these form the 8 bytes that hasValidHeader compares against
	 * offsets 0..7.
	 */
	private static final byte[] magicBytes = new byte[] { 'N', 'T', 'H', 'S' };
	private static final byte[] versionBytes = new byte[] { '1', '0', '0', '0' };
	/**
	 * Backing store for the whole region; getBytes hands out this array itself, so callers see
	 * later changes to the region.
	 */
	private ByteBuffer buffer = ByteBuffer.allocate(1024);
	/**
	 * Set only by load: true when the loaded bytes lacked the header and defaults were put in
	 * their place.
	 */
	private boolean emptyCard;

	public BootRegion() {
		initDefaults();
	}

	public void initDefaults() {
		// Header bytes are written with relative puts from offset 0; the shorts after them use
		// absolute offsets and leave the position at 8.
		buffer.position(0);

		buffer.put(magicBytes);
		buffer.put(versionBytes);

		short blockSize = 1024;
		short blockCount = 1994;
		short formatVersion = 0;
		short flags = 1;
		short capabilities = 1;
		short constellations = 1;
		short electricitys = 2;
		short calorieAndMet = 1;
		short happys = 3;
		short reserve = 1991;

		putShortAt(8, blockSize);
		putShortAt(10, blockCount);
		putShortAt(12, formatVersion);
		putShortAt(14, flags);
		putShortAt(16, capabilities);
		putShortAt(18, constellations);
		putShortAt(20, electricitys);
		putShortAt(22, calorieAndMet);
		putShortAt(24, happys);
		putShortAt(26, reserve);

		buffer.position(28);

		// The BCD bytes are written relatively from 28; the short at 36, which getStatus reads, is
		// then set to 1 by absolute offset.
		long dateTime = System.currentTimeMillis();
		byte[] bcdDate = BcdDates.toBcd(dateTime);
		buffer.put(bcdDate);
		putShortAt(36, (short) 1);

		short mindAbsTemp = (short) 0x201;
		short mindTempAccuracy = (short) -4685;
		short mindAbsHumidity = 0x201;
		short mindHumidityAccuracy = (short) 12500;
		short reserv2 = (short) 0;
		short reserv3 = (short) 10000;

		putShortAt(38, mindAbsTemp);
		putShortAt(40, mindTempAccuracy);
		putShortAt(42, mindHumidityAccuracy);
		putShortAt(44, mindAbsHumidity);
		putShortAt(46, reserv2);
		putShortAt(48, reserv3);

		// Offsets 50..289, 240 bytes, are filled with 0xff.
		buffer.position(50);

		for (int i = 0; i < 120 * 2; i++) {
			buffer.put((byte) 0xff);
		}
		short nameLength = (short) 0;
		putShortAt(290, nameLength);

		// The position is 290 after those 240 bytes, so this fill covers 290..1023 and overwrites
		// the zero length just written with 0xffff; setCardName then finds length -1, clears
		// nothing and writes the real length.
		int len = buffer.capacity() - buffer.position();
		for (int i = 0; i < len; i++) {
			buffer.put((byte) 0xff);
		}

		setCardName("Example NFC Temperature");
	}

	/**
	 * 加载数据
	 */
	public void load(byte[] regionBytes) throws DataFormatException {
		// Accepts 292..1024 bytes; shorter or longer input throws before the buffer is touched.
		// Bytes past the input's length keep whatever the buffer already held.
		if (!isValidLength(regionBytes.length)) {
			throw new DataFormatException("引导区数据异常，太少或者溢出");
		}

		buffer.position( 0);
		buffer.put(regionBytes);

		// 检查内容是否正确
		if (!hasValidHeader()) {
			// A missing header is not an error: the image is reset to defaults and the card is
			// flagged empty.
			initDefaults();
			setEmptyCard(true);
		} else {
			int cardNameLength = getShortAt(290);
			// A name length of 1..1023 must fit in the input: for example length 40 needs at least
			// 332 bytes, otherwise defaults are restored and DataFormatException is thrown.
			if (cardNameLength < 1024 && cardNameLength != 0) {
				if (regionBytes.length < (cardNameLength + 292)) {
					initDefaults();
					throw new DataFormatException("引导区数据不够");
				} else {
					// The header was checked above and the buffer has not changed since, so this
					// branch and the one below always set emptyCard to false.
					setEmptyCard(hasValidHeader() ? false : true);
				}
			} else {
				setEmptyCard(hasValidHeader() ? false : true);
			}
		}
	}

	public boolean isEmptyCard() {
		return emptyCard;
	}

	private void setEmptyCard(boolean emptyCard) {
		this.emptyCard = emptyCard;
	}

	public void verify(byte[] bootDescribeBytes) throws DataFormatException {
		// Like load but strict: once the length passes, the bytes are copied in, and a header
		// mismatch throws instead of resetting; the copied bytes stay in the buffer either way.
		if (!isValidLength(bootDescribeBytes.length)) {
			throw new DataFormatException("引导区解码数据量异常");
		}
		buffer.position(0);
		buffer.put(bootDescribeBytes);

		// check
		if (!hasValidHeader()) {
			throw new DataFormatException("引导区数据错误");
		}
	}

	private boolean isValidLength(int length) {
		return length >= 292 && length <= 1024;
	}

	private boolean hasValidHeader() {
		// Builds the 8 expected bytes and compares them with offsets 0..7 of the buffer, leaving
		// the position at 8.
		byte[] checkBytes = new byte[magicBytes.length + versionBytes.length];
		System.arraycopy(magicBytes, 0, checkBytes, 0, magicBytes.length);
		System.arraycopy(versionBytes, 0, checkBytes, magicBytes.length, versionBytes.length);
		buffer.position(0);
		byte[] realBytes = new byte[checkBytes.length];
		buffer.get(realBytes);
		return Arrays.equals(checkBytes, realBytes);
	}

	/**
	 * 获取截取的数据以便写入
	 */
	public byte[] getBytes() {
		return buffer.array();
	}

	/**
	 * 获取截取数据返回达到减少数据量
	 */
	public byte[] getPayload() {
		// When 292 + name length is within 292..1024, the first 292 + name length bytes are
		// returned; otherwise the whole 1024-byte backing array.
		int capacity = getCardNameLength() + 292;
		byte[] payload = null;
		if (!isValidLength(capacity)) {
			payload = getBytes();
		} else {
			payload = new byte[capacity];
			buffer.position(0);
			buffer.get(payload);
		}
		return payload;
	}

	public int getTotalCapacity() {
		// Both shorts are widened to int before multiplying; the defaults give 1994 × 1024 =
		// 2,041,856.
		return getBlockCount() * getBlockSize();
	}

	private short getShortAt(int position) {
		return buffer.getShort(position);
	}

	private void putShortAt(int position, short num) {
		buffer.putShort(position, num);
	}

	public short getBlockCount() {
		return getShortAt(10);
	}

	public short getBlockSize() {
		return getShortAt(8);
	}

	public short getFormatVersion() {
		// Reads offset 14, which initDefaults sets to 1.
		return getShortAt(14);
	}

	public short getFlags() {
		// Reads offset 18, which initDefaults sets to 1.
		return getShortAt(18);
	}

	public Date getDate() {
		return readBcdDate(28);
	}

	private Date readBcdDate(int position) {
		// Seven bytes are read starting one byte after position, so getDate reads offsets 29..35.
		byte[] bcdCodeBytes = new byte[7];
		buffer.position(position + 1);
		buffer.get(bcdCodeBytes);
		Date date = BcdDates.fromBcd(bcdCodeBytes);
		return date;
	}

	public short getStatus() {
		return getShortAt(36);
	}

	private void setCardNameLength(short cardNameLength) {
		putShortAt(290, cardNameLength);
	}

	public short getCardNameLength() {
		return getShortAt(290);
	}

	public void setCardName(String cardName) {
		clearCardName();
		byte[] cardNameBytes = ByteUtils.toUtf16Bytes(cardName);
		// The stored length is the UTF-16 byte count, and each byte goes in by absolute index from
		// 292; a name longer than 732 bytes makes put throw IndexOutOfBoundsException after the
		// length is already written.
		setCardNameLength((short) cardNameBytes.length);
		for (int i = 0; i < cardNameBytes.length; i++) {
			buffer.put(i + 292, cardNameBytes[i]);
		}
	}

	private void clearCardName() {
		// Overwrites the previous name's bytes with 0xff so a shorter new name leaves no stale
		// tail; a negative stored length clears nothing.
		short cardNameLength = getCardNameLength();
		buffer.position(292);
		for (int i = 0; i < cardNameLength; i++) {
			buffer.put((byte) 0xff);
		}
	}

	public String getCardName() {
		int cardNameLength = getCardNameLength();
		String cardName;

		// Only lengths 0..732 fit between offset 292 and the end of the buffer; any other stored
		// length yields the fixed name Default.
		if (cardNameLength <= (1024 - 292) && cardNameLength >= 0) {
			byte[] cardNameBytes = new byte[cardNameLength];
			buffer.position(292);
			buffer.get(cardNameBytes, 0, cardNameBytes.length);
			cardName = ByteUtils.fromUtf16Bytes(cardNameBytes);
		} else {
			cardName = "Default";
		}
		return cardName;
	}

	public short getMinTemp() {
		byte[] minTempBytes = new byte[2];
		// Reads the two bytes at offset 40 through ByteUtils.bytesToShort; like the other sensor
		// getters it moves the buffer position.
		buffer.position(40);
		buffer.get(minTempBytes);
		short absMinTemp = ByteUtils.bytesToShort(minTempBytes);
		return absMinTemp;
	}

	public float getTempAccuracy() {
		byte[] tempAccuracy = new byte[2];
		// Offset 38 is decoded by ByteUtils.decodeAccuracy.
		buffer.position(38);
		buffer.get(tempAccuracy);

		return ByteUtils.decodeAccuracy(tempAccuracy);
	}

	public short getMinHumidity() {
		byte[] minHumidityBytes = new byte[2];
		// Reads offset 46.
		buffer.position(46);
		buffer.get(minHumidityBytes);
		short absMinHumidity = ByteUtils.bytesToShort(minHumidityBytes);
		return absMinHumidity;
	}

	public float getHumidityAccuracy() {
		byte[] humidityAccuracy = new byte[2];
		// Reads offset 44.
		buffer.position(44);
		buffer.get(humidityAccuracy);

		return ByteUtils.decodeAccuracy(humidityAccuracy);
	}
}
