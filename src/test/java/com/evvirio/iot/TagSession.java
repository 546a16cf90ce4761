/*
 * Wraps the SDK's NFC device for tests. It registers itself as card, transfer and setting
 * listener, each callback adds a short name to events, and the helper methods block in await until
 * the name they expect arrives. recordedCard chains the rest: present, configure and wait for the
 * write, let the tag log samples, present again, read, then fetch the card from the manager by id.
 */
package com.evvirio.iot;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.Application;
import com.evvirio.iot.sdk.command.CardChangeEvent;
import com.evvirio.iot.sdk.command.CardListener;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.CardTransferEvent;
import com.evvirio.iot.sdk.command.CardTransferListener;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.SettingFactory;
import com.evvirio.iot.sdk.command.SettingTransferEvent;
import com.evvirio.iot.sdk.command.SettingTransferListener;
import com.evvirio.iot.sdk.core.nfc.NfcDevice;
import com.evvirio.iot.stubs.StandInTag;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: drives the SDK's NFC device as the app does, with stand-in tags presented to it.
 */
public class TagSession implements CardListener, CardTransferListener, SettingTransferListener {
    /**
     * Order text passed to SettingFactory.createEditor for every setting written.
     */
    public static final String ORDER = "{\"number\":\"A-17\",\"time\":\"2026-12-16 09:05\",\"companyName\":\"Cold Chain Ltd\",\"sendAddr\":\"Dock 4\",\"receiptAddr\":\"Store 9\"}";
    /**
     * Callbacks add to this queue and await takes from it, so events that arrive before an await
     * is called wait in the queue.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    public final NfcDevice nfc;
    /**
     * Written by callbacks and read by the test thread after the matching event, hence volatile.
     */
    private volatile DeviceCard changedCard;
    private volatile CardSetting readSetting;

    public TagSession() throws ClassNotFoundException {
        // Class.forName runs DriverLoader's static initialisation before DeviceHub.find looks up
        // "NFC".
        Class.forName("com.evvirio.iot.sdk.core.driver.DriverLoader");
        Application app = RuntimeEnvironment.getApplication();
        nfc = (NfcDevice) DeviceHub.find("NFC");
        nfc.attach(app);
        DeviceHub.getManager().init(app);
        nfc.setCardListener(this);
    }

    public void await(String event) throws InterruptedException {
        // Each poll waits up to 20 s. Other names are taken and dropped on the way, and a poll
        // that times out fails the test.
        for (String e = events.poll(20, TimeUnit.SECONDS); !event.equals(e); e = events.poll(20, TimeUnit.SECONDS)) {
            if (e == null) {
                fail("no " + event);
            }
        }
    }

    /**
     * Presents the tag in the given device mode and returns the card it is read as.
     */
    public DeviceCard present(StandInTag tag, int mode) throws InterruptedException {
        nfc.reset();
        // The mode number goes to setTimeout. recordedCard uses 22 to configure and 21 to read.
        nfc.setTimeout(mode);
        nfc.handleIntent(tag.intent());
        await("changed");
        // the preload's status read still runs after the change event, as while a user acts on it
        Thread.sleep(300);
        return changedCard;
    }

    /**
     * Writes a setting as the configuration form does: max 8 °C, min 2 °C, RH 80/20 %, start
     * delay 10, a sample every 5 minutes, humidity as asked.
     */
    public CardSetting configure(DeviceCard card, boolean humidity) throws Exception {
        CardSetting.SettingEditor editor = SettingFactory.createEditor(card, ORDER);
        editor.setCount((short) 10);
        editor.setPageSize((short) 5);
        editor.setThreshold(8f);
        editor.setLowLimit(2f);
        editor.setHighLimit(80f);
        editor.setOffset(20f);
        editor.setSampleInterval(500000);
        editor.setAlarmEnabled(true, true);
        editor.setNotifyEnabled(true, false, true);
        editor.setEnabled(!humidity);
        CardSetting setting = editor.build();
        // start only begins the write, so callers wait for "write finish" themselves, as
        // recordedCard does.
        nfc.openDataTransfer(card, null).start(setting, this);
        return setting;
    }

    /**
     * Loads the card's samples into the cache, as the Discovery tab does, and returns its setting.
     */
    public CardSetting read(DeviceCard card) throws Exception {
        // Cleared first so a setting from an earlier read cannot satisfy the assertion.
        readSetting = null;
        nfc.openReader(card, null).load(card.listSetting(), this);
        await("read finish");
        assertNotNull(readSetting);
        return readSetting;
    }

    /**
     * A tag configured, made to log the samples, and read: the card as the app then finds it.
     */
    public DeviceCard recordedCard(StandInTag tag, float[] temperatures, float[] humidities) throws Exception {
        configure(present(tag, 22), humidities != null);
        await("write finish");
        // Without humidities, the tag gets a zero array of the same length.
        tag.logSamples(temperatures, humidities != null ? humidities : new float[temperatures.length]);
        DeviceCard card = present(tag, 21);
        read(card);
        // The card is fetched again from the manager by id, after the read has loaded its samples.
        return DeviceHub.getManager().findCard(card.getId());
    }

    public void onAttached(CardChangeEvent e) { events.add("attached"); }
    public void onUnattached(CardChangeEvent e) { events.add("unattached"); }
    /**
     * Only onChanged keeps data; the other change callbacks just record their name.
     */
    public void onChanged(CardChangeEvent e) { changedCard = e.getNewCard(); events.add("changed"); }
    public void onNotApplicable(CardChangeEvent e) { events.add("not applicable"); }
    public void onTimeout(CardChangeEvent e) { events.add("timeout"); }
    public void onException(CardChangeEvent e) { events.add("exception"); }

    public void onStart(CardTransferEvent e) { }
    public void onProgress(CardTransferEvent e) { }
    /**
     * Only finish and pause are recorded, so await can wait for "write finish" or "write pause".
     */
    public void onFinish(CardTransferEvent e) { events.add("write finish"); }
    public void onPause(CardTransferEvent e) { events.add("write pause"); }
    public void onResume(CardTransferEvent e) { }
    public void onCancel(CardTransferEvent e) { }

    public void onStart(SettingTransferEvent e) { }
    public void onProgress(SettingTransferEvent e) { }
    /**
     * The event's source is the setting that was read.
     */
    public void onFinish(SettingTransferEvent e) { readSetting = (CardSetting) e.getSource(); events.add("read finish"); }
    public void onPause(SettingTransferEvent e) { }
    public void onResume(SettingTransferEvent e) { }
    public void onCancel(SettingTransferEvent e) { }
}
