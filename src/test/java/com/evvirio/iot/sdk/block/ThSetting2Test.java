/*
 * Checks that ThSetting2 serializes a card setting to bytes and parses it back at a given address.
 * The round trip must keep every field and rebuild identical bytes, the derived data address, end
 * page and start date must follow from the fields, and truncated, erased or empty input must raise
 * DataFormatException. The helpers turn readings into raw values with the scale of a default
 * BootRegion.
 */
package com.evvirio.iot.sdk.block;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import org.junit.Test;

public class ThSetting2Test {
    private final BootRegion region = new BootRegion();

    /**
     * Divides by the accuracy, then subtracts getMinTemp; the short cast truncates toward zero and
     * wraps values outside the short range.
     */
    private short temperature(float celsius) {
        return (short) (celsius / region.getTempAccuracy() - region.getMinTemp());
    }

    private short humidity(float percent) {
        return (short) (percent / region.getHumidityAccuracy() - region.getMinHumidity());
    }

    @Test
    public void aUserSettingSurvivesTheCardBytes() throws DataFormatException {
        ThSetting2 setting = new ThSetting2("{\"number\":\"A-17\"}");
        // Low values above high ones (8 over 2, 80 over 20) must come back exactly as set, so
        // neither normalize nor parsing reorders them.
        setting.setLimitLow(temperature(8));
        setting.setLimitHigh(temperature(2));
        setting.setAlarmLow(humidity(80));
        setting.setAlarmHigh(humidity(20));
        setting.setDelay((short) 10);
        setting.setSampleMinutes((short) 5);
        setting.setMaxSamples(500000);
        setting.getFileAttribute().setTemperatureOnly(false);
        setting.getBootAttribute().setByButton(true);
        setting.normalize();
        byte[] bytes = setting.toBytes();

        // Parsed as stored at address 3072, which getAddress must report back.
        ThSetting2 read = new ThSetting2(3072, bytes);
        assertEquals("{\"number\":\"A-17\"}", read.getName());
        assertEquals(temperature(8), read.getLimitLow());
        assertEquals(temperature(2), read.getLimitHigh());
        assertEquals(humidity(80), read.getAlarmLow());
        assertEquals(humidity(20), read.getAlarmHigh());
        assertEquals(10, read.getDelay());
        assertEquals(5, read.getSampleMinutes());
        assertEquals(500000, read.getMaxSamples());
        assertTrue(read.getFileAttribute().hasTemperature() && read.getFileAttribute().hasHumidity());
        assertEquals(3072, read.getAddress());
        assertEquals(20 * 1024, read.getDataAddress());
        // 500000 samples at 4 bytes each need 2,000,000 bytes between the data address (20480) and
        // the end page times 1024.
        assertTrue(read.getEndPage() * 1024 - read.getDataAddress() >= 500000 * 4);
        assertEquals(setting.getFileName(), read.getFileName());
        assertEquals(setting.getCreatedDate(), read.getCreatedDate());
        // The start date is the creation date plus the delay, 10 minutes = 600000 ms.
        assertEquals(read.getCreatedDate().getTime() + 10 * 60000L, read.getStartDate().getTime());
        // Serializing the parsed setting must rebuild the very same bytes.
        assertArrayEquals(bytes, read.toBytes());
    }

    @Test
    public void temperatureOnlyLeavesHumidityOff() throws DataFormatException {
        ThSetting2 setting = new ThSetting2("t");
        setting.getFileAttribute().setTemperatureOnly(true);
        ThSetting2 read = new ThSetting2(0, setting.toBytes());
        assertTrue(read.getFileAttribute().hasTemperature());
        assertEquals(false, read.getFileAttribute().hasHumidity());
    }

    @Test
    public void partialErasedAndEmptyBlocksAreRejected() {
        byte[] bytes = new ThSetting2("{\"remark\":\"a long enough name\"}").toBytes();
        byte[] erased = new byte[1024];
        Arrays.fill(erased, (byte) 0xFF);
        // Four inputs: one byte short, the first 40 bytes, 1024 bytes of 0xFF and nothing at all;
        // fail throws an AssertionError, which the DataFormatException catch does not swallow.
        for (byte[] bad : new byte[][]{Arrays.copyOf(bytes, bytes.length - 1), Arrays.copyOf(bytes, 40), erased, new byte[0]}) {
            try {
                new ThSetting2(3072, bad);
                fail("parsed " + bad.length + " bytes");
            } catch (DataFormatException expected) {
            }
        }
    }
}
