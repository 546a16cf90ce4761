/*
 * Checks that THDecoder turns raw sample bytes into temperatures and humidities using the accuracy
 * and minimum of a default BootRegion.
 */
package com.evvirio.iot.sdk.jni;

import static org.junit.Assert.assertArrayEquals;

import com.evvirio.iot.sdk.block.BootRegion;
import org.junit.Test;

public class THDecoderTest {
    @Test
    public void samplesDecodeWithTheBootRegionScale() {
        BootRegion region = new BootRegion();
        // 25.00 °C is raw 7185 (0x1C11), 60.00 %RH raw 6000 (0x1770); -46.85 °C is raw 0, 0xFFFF is 655.35 %RH
        byte[] samples = {0x1C, 0x11, 0x17, 0x70, 0, 0, (byte) 0xFF, (byte) 0xFF};
        THDecoder decoder = THDecoder.getInstance();
        assertArrayEquals(new float[]{25.00f, -46.85f},
                decoder.decodeTemp(samples, region.getTempAccuracy(), region.getMinTemp(), 4), 0.001f);
        assertArrayEquals(new float[]{60.00f, 655.35f},
                decoder.decodeHumidity(samples, region.getHumidityAccuracy(), region.getMinHumidity(), 4), 0.001f);
    }
}
