/*
 * Checks that ReadService, started with a card id in the KEY_CARD_ITEM_CLICK extra, reads that
 * card from a StandInTag, announces start and finish through broadcasts, and leaves the newly
 * logged sample in the card cache. The service finishes asynchronously, so the test polls
 * Robolectric's record of sent broadcasts until the finish action shows up, then checks every
 * broadcast and the cached values.
 */
package com.evvirio.iot.nfctemp.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.evvirio.iot.TagSession;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.stubs.StandInTag;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadServiceTest {

    /**
     * Gathers the action of every broadcast the application has sent so far, in the order
     * Robolectric recorded them; it is called afresh on each check so that later broadcasts are
     * seen.
     */
    private static List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        return actions;
    }

    @Test
    public void theServiceReadsTheNamedCardAndRelaysItsEvents() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 9, 2, 3, 4, 5, 1});
        TagSession session = new TagSession();
        DeviceCard card = session.recordedCard(tag, new float[]{5f, 6f}, new float[]{50f, 55f});
        // Logged after the card was recorded, so the third value can only reach the cache through
        // the service's read.
        tag.logSamples(new float[]{7f}, new float[]{60f});
        session.present(tag, 21);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ReadService.class).putExtra("KEY_CARD_ITEM_CLICK", card.getId());
        Robolectric.buildService(ReadService.class, start).create().startCommand(0, 1);
        // Waits at most 200 × 50 ms = 10 s for the finish broadcast before the assertions run.
        for (int i = 0; i < 200 && !actions().contains("READ_FINISH_SERVICE"); i++) {
            Thread.sleep(50);
        }
        assertTrue(actions().toString(), actions().contains("READ_START_SERVICE") && actions().contains("READ_FINISH_SERVICE"));
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Every recorded broadcast, start and finish alike, must carry a CardFileReadEvent
            // string holding A-17.
            assertTrue(sent.getStringExtra("CardFileReadEvent").contains("A-17"));
        }
        // The cached card's first setting must hold the two recorded values followed by the logged
        // one.
        assertArrayEquals(new float[]{5f, 6f, 7f},
                DeviceHub.getManager().findCard(card.getId()).listSetting().get(0).getSensorData().getValues(), 0.001f);
    }
}
