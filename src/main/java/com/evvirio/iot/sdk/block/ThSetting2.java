/*
 * Models one recording setting and converts it to and from the card's block bytes. The parsing
 * constructor reads every field at its fixed offset, and toBytes writes them back in the same
 * order. The naming constructor starts from defaults, with a BCD timestamp of now and the
 * temperature bit set. normalize sizes the data area from the sample count before writing, and the
 * page getters turn pages into byte addresses and lengths. The limit, alarm and warning values
 * share one array of eight shorts, in the order the block stores them.
 */
package com.evvirio.iot.sdk.block;

import com.evvirio.iot.sdk.util.BcdDates;
import com.evvirio.iot.sdk.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.DataFormatException;

/**
 * One recording setting as the card stores it in a 1024-byte block, big-endian like BootRegion:
 * <pre>
 *  0  4  "THST"
 *  4  2  flag              6  2  status
 *  8  2  start page       10  2  end page (data area [start, end) in 1024-byte blocks)
 * 12  4  buffer size      16  4  page size
 * 20  4  maximum sample count
 * 24  2  minutes between samples
 * 26  2  start-up delay
 * 28  16 eight shorts: max, min, limitLow, limitHigh, alarmLow, alarmHigh, warnLow, warnHigh
 * 44  1  file bits: 1 temperature, 2 humidity
 * 45  1  start bits: 1 by button, 2 delayed
 * 46  1  stop bits: 1 by button, 2 when read, 4 at the sample count
 * 47  1  reserved
 * 48  8  created date (BcdDates.toBcd)
 * 56  2  name length N
 * 58  N  name, UTF-8
 * </pre>
 * The name is cut to fit the block.
 */
public class ThSetting2 {
    private static final byte[] MAGIC = {'T', 'H', 'S', 'T'};
    /**
     * Bytes before the name, so a name can take at most 1024 - 58 = 966 bytes.
     */
    private static final int HEADER = 58;
    private static final int BLOCK = 1024;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Indices into values, following the order of the eight shorts at offset 28.
     */
    private static final int MAX = 0, MIN = 1, LIMIT_LOW = 2, LIMIT_HIGH = 3, ALARM_LOW = 4,
            ALARM_HIGH = 5, WARN_LOW = 6, WARN_HIGH = 7;

    /**
     * Where the block was read from or will be written; it is not stored in the block bytes.
     */
    private int address;
    private short flag;
    private short status;
    /**
     * A new setting starts with an empty data area at page 20, and normalize recomputes the end
     * page from maxSamples.
     */
    private short startPage = 20;
    private short endPage = 20;
    private int bufferSize;
    private int pageSize;
    /**
     * At least one, the same floor that normalize applies.
     */
    private int maxSamples = 1;
    private short sampleMinutes = 1;
    private short delay;
    private final short[] values = new short[8];
    private final FileAttribute fileAttribute = new FileAttribute();
    private final BootAttribute bootAttribute = new BootAttribute();
    private final StopAttribute stopAttribute = new StopAttribute();
    /**
     * getCreatedDate reads only bytes 1 to 7 of this, while getFileName uses all eight.
     */
    private byte[] created;
    private String name;

    public ThSetting2(String name) {
        this.name = name;
        this.created = BcdDates.toBcd(System.currentTimeMillis());
        // A new setting records temperature, and setTemperatureOnly then decides the humidity bit.
        fileAttribute.set(1, true);
    }

    /**
     * Parses a block read from the card at address; throws on erased, partial or foreign bytes.
     */
    public ThSetting2(int address, byte[] data) throws DataFormatException {
        // Data shorter than 58 bytes is rejected before any absolute read, so the getShort at
        // offset 56 cannot run past the end.
        if (data == null || data.length < HEADER || !Arrays.equals(MAGIC, Arrays.copyOf(data, 4))) {
            throw new DataFormatException("not a setting block");
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // getShort is signed, so a stored length of 0x8000 or more reads as negative and the next
        // check rejects it.
        int nameLength = buffer.getShort(HEADER - 2);
        // The length must fit both the block and the bytes given; for example, 70 bytes of data
        // allow at most 12 name bytes.
        if (nameLength < 0 || nameLength > BLOCK - HEADER || data.length < HEADER + nameLength) {
            throw new DataFormatException("setting block incomplete");
        }
        this.address = address;
        // The absolute read above did not move the position, so it is set just past the magic
        // before the relative reads start.
        buffer.position(4);
        flag = buffer.getShort();
        status = buffer.getShort();
        startPage = buffer.getShort();
        endPage = buffer.getShort();
        bufferSize = buffer.getInt();
        pageSize = buffer.getInt();
        maxSamples = buffer.getInt();
        sampleMinutes = buffer.getShort();
        delay = buffer.getShort();
        for (int i = 0; i < values.length; i++) {
            values[i] = buffer.getShort();
        }
        fileAttribute.bits = buffer.get();
        bootAttribute.bits = buffer.get();
        stopAttribute.bits = buffer.get();
        // Skips the reserved byte at 47 so that created starts at 48.
        buffer.get();
        created = new byte[8];
        buffer.get(created);
        // Bytes after the name are ignored, so a full 1024-byte block with a short name parses.
        name = new String(data, HEADER, nameLength, UTF8);
    }

    public byte[] toBytes() {
        byte[] nameBytes = name.getBytes(UTF8);
        // The cap counts bytes, not characters: a name of 500 two-byte characters, 1000 bytes,
        // keeps only its first 966 bytes.
        int nameLength = Math.min(nameBytes.length, BLOCK - HEADER);
        // The result is only header plus name long, so it is shorter than a block unless the name
        // fills it.
        ByteBuffer buffer = ByteBuffer.allocate(HEADER + nameLength);
        buffer.put(MAGIC).putShort(flag).putShort(status).putShort(startPage).putShort(endPage);
        buffer.putInt(bufferSize).putInt(pageSize).putInt(maxSamples).putShort(sampleMinutes).putShort(delay);
        for (short value : values) {
            buffer.putShort(value);
        }
        // The zero fills the reserved byte at offset 47.
        buffer.put(fileAttribute.bits).put(bootAttribute.bits).put(stopAttribute.bits).put((byte) 0);
        // created must be 8 bytes long here, or the name length would not land at offset 56 where
        // the parser looks for it.
        buffer.put(created).putShort((short) nameLength).put(nameBytes, 0, nameLength);
        return buffer.array();
    }

    /**
     * Makes the data area hold the maximum sample count of 4-byte samples before the setting is
     * written, below the card's last block, which holds the URI (SimpleReadBase).
     */
    public void normalize() {
        // A start page below 3 is raised to 3, and a sample count below 1 is raised to 1.
        startPage = (short) Math.max(startPage, 3);
        maxSamples = Math.max(maxSamples, 1);
        // Example: startPage 20 and 1000 samples need 4000 bytes, which round up to 4 blocks, so
        // endPage becomes 24; 3,000,000 samples would pass 1993, so endPage is held there. The
        // long arithmetic keeps maxSamples * 4 from overflowing an int.
        endPage = (short) Math.min(1993, startPage + ((long) maxSamples * 4 + BLOCK - 1) / BLOCK);
    }

    /**
     * The sample file's name: the created date in hex, so a reconfigured tag starts a new file.
     */
    public String getFileName() {
        // Uses all eight created bytes, including the first one that getCreatedDate leaves out.
        return ByteUtils.toHexString(created);
    }

    public String getName() {
        return name;
    }

    public Date getCreatedDate() {
        // Byte 0 of created is not part of the date; only bytes 1 to 7 go to fromBcd.
        return BcdDates.fromBcd(Arrays.copyOfRange(created, 1, 8));
    }

    /**
     * The time of the first sample: the created date plus the start-up delay in minutes.
     */
    public Date getStartDate() {
        Date createdDate = getCreatedDate();
        // If fromBcd gives null, the start counts from the epoch, so only the delay remains.
        long start = createdDate == null ? 0 : createdDate.getTime();
        // The 60000L makes the product a long; a delay of 90 adds 5,400,000 ms, which is an hour
        // and a half.
        return new Date(start + delay * 60000L);
    }

    public short getSampleMinutes() {
        return sampleMinutes;
    }

    public void setSampleMinutes(short minutes) {
        sampleMinutes = minutes;
    }

    public short getDelay() {
        return delay;
    }

    public void setDelay(short delay) {
        this.delay = delay;
    }

    public short getLimitLow() {
        return values[LIMIT_LOW];
    }

    /**
     * The stored values are raw shorts, and this class does no scaling to degrees or percent.
     */
    public void setLimitLow(short value) {
        values[LIMIT_LOW] = value;
    }

    public short getLimitHigh() {
        return values[LIMIT_HIGH];
    }

    public void setLimitHigh(short value) {
        values[LIMIT_HIGH] = value;
    }

    public short getAlarmLow() {
        return values[ALARM_LOW];
    }

    public void setAlarmLow(short value) {
        values[ALARM_LOW] = value;
    }

    public short getAlarmHigh() {
        return values[ALARM_HIGH];
    }

    public void setAlarmHigh(short value) {
        values[ALARM_HIGH] = value;
    }

    public FileAttribute getFileAttribute() {
        return fileAttribute;
    }

    public BootAttribute getBootAttribute() {
        return bootAttribute;
    }

    public StopAttribute getStopAttribute() {
        return stopAttribute;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public short getStartPage() {
        return startPage;
    }

    /**
     * endPage is not recomputed here; normalize does that.
     */
    public void setStartPage(short startPage) {
        this.startPage = startPage;
    }

    public short getEndPage() {
        return endPage;
    }

    public int getDataAddress() {
        // Pages are 1024-byte blocks, so startPage 20 gives byte address 20480.
        return startPage * BLOCK;
    }

    public int getDataLength() {
        // With startPage 20 and endPage 24 this is 4096 bytes, and equal pages give 0.
        return (endPage - startPage) * BLOCK;
    }

    public byte[] getSize() {
        // Four big-endian bytes, start page then end page, laid out as at offsets 8 to 11 of the
        // block.
        return ByteBuffer.allocate(4).putShort(startPage).putShort(endPage).array();
    }

    public int getMaxSamples() {
        return maxSamples;
    }

    /**
     * Like setStartPage, leaves endPage as it was until normalize runs.
     */
    public void setMaxSamples(int maxSamples) {
        this.maxSamples = maxSamples;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setFlag(short flag) {
        this.flag = flag;
    }

    public void setStatus(short status) {
        this.status = status;
    }

    public void setMaxValue(short value) {
        values[MAX] = value;
    }

    public void setMinValue(short value) {
        values[MIN] = value;
    }

    public void setWarnLow(short value) {
        values[WARN_LOW] = value;
    }

    public void setWarnHigh(short value) {
        values[WARN_HIGH] = value;
    }

    /**
     * Switches held in the bits of one byte.
     */
    static class Attribute {
        byte bits;

        /**
         * True when any bit of the mask is set.
         */
        boolean get(int mask) {
            return (bits & mask) != 0;
        }

        void set(int mask, boolean on) {
            // For example, bits 0b011 with set(2, false) become 0b001; the cast keeps the low
            // eight bits.
            bits = (byte) (on ? bits | mask : bits & ~mask);
        }
    }

    /**
     * Its bits are the file byte at offset 44.
     */
    public static class FileAttribute extends Attribute {
        public boolean hasTemperature() {
            return get(1);
        }

        public boolean hasHumidity() {
            return get(2);
        }

        /**
         * True records temperature only; false records temperature and humidity.
         */
        public void setTemperatureOnly(boolean temperatureOnly) {
            set(1, true);
            set(2, !temperatureOnly);
        }
    }

    /**
     * Masks 1 and 2 are the start bits at offset 45.
     */
    public static class BootAttribute extends Attribute {
        public void setByButton(boolean byButton) {
            set(1, byButton);
        }

        public void setDelayed(boolean delayed) {
            set(2, delayed);
        }
    }

    /**
     * Masks 1, 2 and 4 are the stop bits at offset 46, and they are independent, so several stop
     * conditions can be on at once.
     */
    public static class StopAttribute extends Attribute {
        public void setByButton(boolean byButton) {
            set(1, byButton);
        }

        public void setWhenRead(boolean whenRead) {
            set(2, whenRead);
        }

        public void setAtCount(boolean atCount) {
            set(4, atCount);
        }
    }
}
