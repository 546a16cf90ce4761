/*
 * Checks how BootRegion sizes its payload from its stored bytes, and how BlockManager places a new
 * block among the pages of a PageRegion.
 */
package com.evvirio.iot.sdk.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import org.junit.Test;

public class BootAndPageRegionTest {

    @Test
    public void theBootPayloadEndsWithTheNameUnlessItsLengthIsOff() throws Exception {
        BootRegion region = new BootRegion();
        assertEquals(292 + region.getCardNameLength(), region.getPayload().length);

        ByteBuffer stored = ByteBuffer.wrap(region.getBytes().clone());
        // Stores 0x7fff as the big-endian short at byte 290; with that value the payload is
        // expected to be 1024 bytes rather than 292 plus a length.
        stored.putShort(290, (short) 0x7fff);
        region.load(stored.array());
        assertEquals(1024, region.getPayload().length);
    }

    @Test
    public void aBlockIsAddedBesidePagesWhoseBlocksHaveNoSettingYet() {
        PageRegion pages = new PageRegion(new BootRegion());
        PageRegion.Page used = pages.findEmptyPage();
        // One page is marked used with content 3 before the manager is built; the added block must
        // then get page number 1 and content 4.
        used.setContent((short) 3);
        pages.writePage(used);
        BlockManager manager = new BlockManager(pages);

        BlockManager.CacheBlock block = new BlockManager.CacheBlock();
        block.setSetting(new ThSetting2("{}"));
        assertTrue(manager.addBlock(block));
        assertEquals(4, block.getPage().getContent());
        assertEquals(1, block.getPage().getPageNumber());
    }
}
