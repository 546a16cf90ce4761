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

    private short temperature(float celsius) {
        return (short) (celsius / region.getTempAccuracy() - region.getMinTemp());
    }

    private short humidity(float percent) {
        return (short) (percent / region.getHumidityAccuracy() - region.getMinHumidity());
    }

    @Test
    public void aUserSettingSurvivesTheCardBytes() throws DataFormatException {
        ThSetting2 setting = new ThSetting2("{\"number\":\"A-17\"}");
        setting.g(temperature(8));
        setting.h(temperature(2));
        setting.i(humidity(80));
        setting.j(humidity(20));
        setting.a((short) 10);
        setting.b((short) 5);
        setting.b(500000);
        setting.p().a(false);
        setting.q().a(true);
        setting.normalize();
        byte[] bytes = setting.toBytes();

        ThSetting2 read = new ThSetting2(3072, bytes);
        assertEquals("{\"number\":\"A-17\"}", read.d());
        assertEquals(temperature(8), read.g());
        assertEquals(temperature(2), read.h());
        assertEquals(humidity(80), read.i());
        assertEquals(humidity(20), read.j());
        assertEquals(10, read.t());
        assertEquals(5, read.s());
        assertEquals(500000, read.getInterval());
        assertTrue(read.p().a() && read.p().b());
        assertEquals(3072, read.getAddress());
        assertEquals(20 * 1024, read.getDataAddress());
        assertTrue(read.getEndPage() * 1024 - read.getDataAddress() >= 500000 * 4);
        assertEquals(setting.getFileName(), read.getFileName());
        assertEquals(setting.o(), read.o());
        assertEquals(read.o().getTime() + 10 * 60000L, read.f().getTime());
        assertArrayEquals(bytes, read.getData());
    }

    @Test
    public void temperatureOnlyLeavesHumidityOff() throws DataFormatException {
        ThSetting2 setting = new ThSetting2("t");
        setting.p().a(true);
        ThSetting2 read = new ThSetting2(0, setting.toBytes());
        assertTrue(read.p().a());
        assertEquals(false, read.p().b());
    }

    @Test
    public void partialErasedAndEmptyBlocksAreRejected() {
        byte[] bytes = new ThSetting2("{\"remark\":\"a long enough name\"}").toBytes();
        byte[] erased = new byte[1024];
        Arrays.fill(erased, (byte) 0xFF);
        for (byte[] bad : new byte[][]{Arrays.copyOf(bytes, bytes.length - 1), Arrays.copyOf(bytes, 40), erased, new byte[0]}) {
            try {
                new ThSetting2(3072, bad);
                fail("parsed " + bad.length + " bytes");
            } catch (DataFormatException expected) {
            }
        }
    }
}
