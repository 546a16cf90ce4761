/*
 * Drives the NFC card device through TagSession against StandInTag objects with distinct ids:
 * configuring a blank tag, reading logged samples into the card cache, status and control commands
 * with their listener callbacks, refusing a tag whose URI belongs to another label, and reporting
 * a reader loss while a card is locked. Each test gets a new TagSession. The status test funnels
 * every listener callback into one queue and takes the statuses in arrival order.
 */
package com.evvirio.iot.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvirio.iot.TagSession;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.DeviceStatus;
import com.evvirio.iot.sdk.command.DeviceStatusListener;
import com.evvirio.iot.sdk.command.UnsupportedCardException;
import com.evvirio.iot.sdk.device.task.NfcCardTransport;
import com.evvirio.iot.stubs.StandInTag;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NfcCardDeviceTest {
    private TagSession session;

    @Before
    public void setUp() throws Exception {
        session = new TagSession();
    }

    @Test
    public void aBlankTagIsConfigured() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 1, 2, 3, 4, 5, 6});
        session.configure(session.present(tag, 22), true);
        session.await("write finish");
        // Command 0x75 with a four-byte address of 0 and a two-byte length of 8 reads the tag's
        // first 8 bytes, which configuring must have set to NTHS1000 in ASCII.
        assertEquals("NTHS1000", new String(tag.answer(new byte[]{0x75, 0, 0, 0, 0, 0, 8}), "US-ASCII"));
    }

    @Test
    public void loggedSamplesAreReadCachedAndListed() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 1, 2, 3, 4, 5, 7});
        session.configure(session.present(tag, 22), true);
        session.await("write finish");
        // Logged after configuring, so the read below must return exactly these three samples and
        // calibration values.
        tag.logSamples(new float[]{5.25f, 7.5f, 9.0f}, new float[]{45f, 50f, 81f});

        DeviceCard card = session.present(tag, 21);
        CardSetting setting = session.read(card);
        assertArrayEquals(new float[]{5.25f, 7.5f, 9.0f}, setting.getSensorData().getValues(), 0.001f);
        assertArrayEquals(new float[]{45f, 50f, 81f}, setting.getSensorData().getCalibration(), 0.001f);
        // Limits and alarms are expected as 8 and 2, 80 and 20, the low value above the high one.
        assertEquals(8f, setting.getLowLimit(), 0.01f);
        assertEquals(2f, setting.getHighLimit(), 0.01f);
        assertEquals(80f, setting.getLowAlarm(), 0.01f);
        assertEquals(20f, setting.getHighAlarm(), 0.01f);
        assertEquals(CardSetting.SettingType.TEMP_HUMIDITY, setting.getSensorType());

        CardSetting listed = null;
        // Looks the card up by id in the hub's cache; if the id occurred twice, the last match
        // would be kept.
        for (DeviceCard cached : DeviceHub.getManager().getCards()) {
            if (cached.getId().equals(card.getId())) {
                listed = cached.listSetting().get(0);
            }
        }
        assertNotNull(listed);
        assertEquals(TagSession.ORDER, listed.getTag());
        assertEquals(3, listed.getSensorData().getSize());
    }

    @Test
    public void statusAndControlCommandsReportTheirResults() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 1, 2, 3, 4, 5, 8});
        tag.setVoltage(3.95f);
        DeviceCard card = session.present(tag, 4100);
        BlockingQueue<DeviceStatus> statuses = new LinkedBlockingQueue<>();
        DeviceStatusListener listener = new DeviceStatusListener() {
            public void onEvent(DeviceStatus s) { statuses.add(s); }
            public void onResult(DeviceStatus s) { statuses.add(s); }
            public void onPower(DeviceStatus s) { statuses.add(s); }
            public void onBoot(DeviceStatus s) { statuses.add(s); }
        };
        session.nfc.openStatusReader(card).start(4100, listener);
        // The first callback must be a power status, event type 3, carrying the tag's 3.95 V; poll
        // gives null after 20 s, which would fail here with a NullPointerException.
        DeviceStatus power = statuses.poll(20, TimeUnit.SECONDS);
        assertEquals(3, power.getEventType());
        assertEquals(3.95f, power.getRawPower(), 0.001f);
        // Pauses 300 ms before checking that the card stored the same power.
        Thread.sleep(300);
        assertEquals(3.95f, card.getLastPower(), 0.001f);

        // Each row is the code passed to setTimeout and start, the expected event type, and the
        // byte the tag must have received after 0x71 in its last control command; 4098, for
        // example, must give event 2 and control 71 01.
        int[][] modes = {{4097, 1, 0}, {4098, 2, 1}, {4104, 4, 3}};
        for (int[] mode : modes) {
            session.nfc.setTimeout(mode[0]);
            session.nfc.openStatusReader(card).start(mode[0], listener);
            DeviceStatus status = statuses.poll(20, TimeUnit.SECONDS);
            assertEquals(mode[1], status.getEventType());
            assertTrue(status.isSucceed());
            assertArrayEquals(new byte[]{0x71, (byte) mode[2]}, tag.lastControl());
        }
    }

    @Test
    public void aTagOfAnotherLabelIsNotWritten() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 1, 2, 3, 4, 5, 9});
        // A URI other than the label's own must make configure throw UnsupportedCardException, so
        // fail is reached only if the write goes through.
        tag.setUri("http://example.org/other");
        try {
            session.configure(session.present(tag, 22), true);
            fail("written");
        } catch (UnsupportedCardException expected) {
        }
    }

    @Test
    public void aLostReaderReportsTheTimeoutOfALockedCardEachTime() throws Exception {
        DeviceCard card = session.present(new StandInTag(new byte[]{4, 1, 2, 3, 4, 5, 9}), 21);
        ((AbstractDevice) session.nfc).lockCard(card, 100);
        // The card was locked with 100 just before; each of two rounds hands over a null command,
        // reports the reader lost and must see its own timeout, and finally sets the lock back to
        // 0 even if a wait fails.
        try {
            for (int loss = 0; loss < 2; loss++) {
                NfcCardTransport.getInstance().handleCommand(null);
                NfcCardTransport.getInstance().onReaderLost();
                session.await("timeout");
            }
        } finally {
            ((AbstractDevice) session.nfc).lockCard(card, 0);
        }
    }
}
