package com.evvirio.iot.sdk.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.evvirio.iot.sdk.command.CardChangeEvent;
import com.evvirio.iot.sdk.command.CardListener;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.CardTransferEvent;
import com.evvirio.iot.sdk.command.CardTransferListener;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.DeviceStatus;
import com.evvirio.iot.sdk.command.DeviceStatusListener;
import com.evvirio.iot.sdk.command.SettingFactory;
import com.evvirio.iot.sdk.command.SettingTransferEvent;
import com.evvirio.iot.sdk.command.SettingTransferListener;
import com.evvirio.iot.sdk.command.UnsupportedCardException;
import com.evvirio.iot.sdk.core.nfc.NfcDevice;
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
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BlockingQueue<DeviceStatus> statuses = new LinkedBlockingQueue<>();
    private DeviceCard changedCard;
    private NfcDevice nfc;

    @Before
    public void setUp() throws Exception {
        Class.forName("com.evvirio.iot.sdk.core.driver.DriverLoader");
        Application app = RuntimeEnvironment.getApplication();
        nfc = (NfcDevice) DeviceHub.find("NFC");
        nfc.attach(app);
        DeviceHub.getManager().init(app);
        nfc.setCardListener(new CardListener() {
            public void onAttached(CardChangeEvent e) { events.add("attached"); }
            public void onUnattached(CardChangeEvent e) { events.add("unattached"); }
            public void onChanged(CardChangeEvent e) { changedCard = e.getNewCard(); events.add("changed"); }
            public void onNotApplicable(CardChangeEvent e) { events.add("not applicable"); }
            public void onTimeout(CardChangeEvent e) { events.add("timeout"); }
            public void onException(CardChangeEvent e) { events.add("exception"); }
        });
    }

    private void await(String event) throws InterruptedException {
        for (String e = events.poll(20, TimeUnit.SECONDS); !event.equals(e); e = events.poll(20, TimeUnit.SECONDS)) {
            if (e == null) {
                fail("no " + event);
            }
        }
    }

    private DeviceCard present(StandInTag tag, int mode) throws InterruptedException {
        nfc.reset();
        nfc.setTimeout(mode);
        nfc.handleIntent(tag.intent());
        await("changed");
        // the preload's status read still runs after the change event, as while a user acts on it
        Thread.sleep(300);
        return changedCard;
    }

    private final CardTransferListener writeListener = new CardTransferListener() {
        public void onStart(CardTransferEvent e) { events.add("write start"); }
        public void onProgress(CardTransferEvent e) { }
        public void onFinish(CardTransferEvent e) { events.add("write finish"); }
        public void onPause(CardTransferEvent e) { events.add("write pause"); }
        public void onResume(CardTransferEvent e) { }
        public void onCancel(CardTransferEvent e) { }
    };

    private CardSetting configure(DeviceCard card) throws Exception {
        CardSetting.SettingEditor editor = SettingFactory.createEditor(card, "{\"number\":\"A-17\"}");
        editor.setCount((short) 10);
        editor.setPageSize((short) 5);
        editor.setThreshold(8f);
        editor.setLowLimit(2f);
        editor.setHighLimit(80f);
        editor.setOffset(20f);
        editor.setSampleInterval(500000);
        editor.setAlarmEnabled(true, true);
        editor.setNotifyEnabled(true, false, true);
        editor.setEnabled(false);
        CardSetting setting = editor.build();
        nfc.openDataTransfer(card, null).start(setting, writeListener);
        return setting;
    }

    @Test
    public void aBlankTagIsConfigured() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 1, 2, 3, 4, 5, 6});
        configure(present(tag, 22));
        await("write finish");
        assertEquals("NTHS1000", new String(tag.answer(new byte[]{0x75, 0, 0, 0, 0, 0, 8}), "US-ASCII"));
    }

    @Test
    public void loggedSamplesAreReadCachedAndListed() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 1, 2, 3, 4, 5, 7});
        configure(present(tag, 22));
        await("write finish");
        tag.logSamples(new float[]{5.25f, 7.5f, 9.0f}, new float[]{45f, 50f, 81f});

        DeviceCard card = present(tag, 21);
        BlockingQueue<CardSetting> finished = new LinkedBlockingQueue<>();
        nfc.openReader(card, null).load(card.listSetting(), new SettingTransferListener() {
            public void onStart(SettingTransferEvent e) { }
            public void onProgress(SettingTransferEvent e) { }
            public void onFinish(SettingTransferEvent e) { finished.add((CardSetting) e.getSource()); }
            public void onPause(SettingTransferEvent e) { }
            public void onResume(SettingTransferEvent e) { }
            public void onCancel(SettingTransferEvent e) { }
        });
        CardSetting setting = finished.poll(20, TimeUnit.SECONDS);
        assertNotNull(setting);
        assertArrayEquals(new float[]{5.25f, 7.5f, 9.0f}, setting.getSensorData().getValues(), 0.001f);
        assertArrayEquals(new float[]{45f, 50f, 81f}, setting.getSensorData().getCalibration(), 0.001f);
        assertEquals(8f, setting.getLowLimit(), 0.01f);
        assertEquals(2f, setting.getHighLimit(), 0.01f);
        assertEquals(80f, setting.getLowAlarm(), 0.01f);
        assertEquals(20f, setting.getHighAlarm(), 0.01f);
        assertEquals(CardSetting.SettingType.TEMP_HUMIDITY, setting.getSensorType());

        CardSetting listed = null;
        for (DeviceCard cached : DeviceHub.getManager().getCards()) {
            if (cached.getId().equals(card.getId())) {
                listed = cached.listSetting().get(0);
            }
        }
        assertNotNull(listed);
        assertEquals("{\"number\":\"A-17\"}", listed.getTag());
        assertEquals(3, listed.getSensorData().getSize());
    }

    @Test
    public void statusAndControlCommandsReportTheirResults() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 1, 2, 3, 4, 5, 8});
        tag.setVoltage(3.95f);
        DeviceCard card = present(tag, 4100);
        DeviceStatusListener listener = new DeviceStatusListener() {
            public void onEvent(DeviceStatus s) { statuses.add(s); }
            public void onResult(DeviceStatus s) { statuses.add(s); }
            public void onPower(DeviceStatus s) { statuses.add(s); }
            public void onBoot(DeviceStatus s) { statuses.add(s); }
        };
        nfc.openStatusReader(card).start(4100, listener);
        DeviceStatus power = statuses.poll(20, TimeUnit.SECONDS);
        assertEquals(3, power.getEventType());
        assertEquals(3.95f, power.getRawPower(), 0.001f);
        Thread.sleep(300);
        assertEquals(3.95f, card.getLastPower(), 0.001f);

        int[][] modes = {{4097, 1, 0}, {4098, 2, 1}, {4104, 4, 3}};
        for (int[] mode : modes) {
            nfc.setTimeout(mode[0]);
            nfc.openStatusReader(card).start(mode[0], listener);
            DeviceStatus status = statuses.poll(20, TimeUnit.SECONDS);
            assertEquals(mode[1], status.getEventType());
            assertTrue(status.isSucceed());
            assertArrayEquals(new byte[]{0x71, (byte) mode[2]}, tag.lastControl());
        }
    }

    @Test
    public void aTagOfAnotherLabelIsNotWritten() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 1, 2, 3, 4, 5, 9});
        tag.setUri("http://example.org/other");
        try {
            configure(present(tag, 22));
            fail("written");
        } catch (UnsupportedCardException expected) {
        }
    }
}
