/*
 * Reaches a card reader over Wi-Fi: startScan reports nearby networks, openStatusReader stores the
 * chosen network and schedules ConnectTask, and ConnectTask joins that network, retries, and on
 * success raises a detected event and starts polling. CardWatchTask then runs on the poll timer,
 * opens a socket to the reader, attaches it to the shared SocketCardTransport, and after each
 * check waits about 500 ms before looking again for a change in the tag, preloading and reading
 * status when a card appears. attach must run before startScan or a connect so that wifiHelper is
 * set.
 */
package com.evvirio.iot.sdk.card;

import android.content.Context;

import com.evvirio.iot.sdk.core.card.CardEvent;
import com.evvirio.iot.sdk.core.card.CardException;
import com.evvirio.iot.sdk.core.card.CardId;
import com.evvirio.iot.sdk.core.card.CardListener;
import com.evvirio.iot.sdk.core.card.CardReader;
import com.evvirio.iot.sdk.device.task.SocketCardTransport;
import com.evvirio.iot.sdk.device.task.wifi.WifiHelper;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.evvirio.iot.sdk.util.SdkLog;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class WifiDevice extends AbstractDevice implements CardReader {

    WifiHelper wifiHelper;
    /**
     * Process-wide transport; openStatusReader also closes it directly through getInstance.
     */
    final SocketCardTransport wifiCore;

    // wifi card
    Timer pollTimer;
    CardWatchTask pollTask;
    /**
     * A new timer per reconnect; the previous one is cancelled first, though cancelling does not
     * stop a ConnectTask already running.
     */
    private Timer connectTimer;
    CardListener listener;

    public WifiDevice() {
        super();
        wifiCore = SocketCardTransport.getInstance();
    }

    @Override
    public void attach(Context context) {
        SdkLog.error("DeviceWifi initContext"
                + (context == null ? "null" : context.getClass().getName()));
        super.attach(context);
        wifiHelper = WifiHelper.getInstance();
        wifiHelper.init(context);
    }

    @Override
    public String getType() {
        return "WIFI";
    }

    @Override
    public void setListener(CardListener listener) {
        this.listener = listener;
    }

    @Override
    public CardId getCard() {
        return null;
    }


    @Override
    public void startScan() throws CardException {
        wifiHelper.enableWifi();
        if (listener != null) {
            // The scan runs only when a listener is set; without one, startScan just enables
            // Wi-Fi.
            listener.onCardListUpdated(wifiHelper.scanNfcDevices());
        }
    }

    int attempts = 0;
    /**
     * The network chosen by openStatusReader; ConnectTask rereads it on every pass, so setting it
     * to null ends retries after the current wait.
     */
    CardId adapter;

    @Override
    public void openStatusReader(CardId adapter) throws CardException {
        if (adapter == null) {
            this.adapter = null;
            SocketCardTransport.getInstance().close();
        } else {
            this.adapter = adapter;
            SocketCardTransport.getInstance().close();
            reconnect();
        }
    }

    @Override
    public boolean reconnect() {
        if (this.adapter == null) {
            return false;
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        connectTimer = new Timer();
        connectTimer.schedule(new ConnectTask(), 0);

        return true;
    }

    class ConnectTask extends TimerTask {

        @Override
        public void run() {
            int triesLeft = 4;
            while (adapter != null) {
                wifiHelper.connectNetwork(adapter.getId());
                try {
                    // The 3 s wait gives the join time before the connected SSID is checked, so
                    // the four tries take at least about 12 s before failure is reported.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (adapter == null) {
                    break;
                }

                // Success requires the connected SSID to equal the chosen network's id exactly.
                if (wifiHelper.getConnectedSsid().equals(adapter.getId())) {
                    SdkLog.debug("connect wifi--" + adapter.getId() + "--success");
                    // The success event uses the task as its source, while the failure event below
                    // uses the device.
                    CardEvent event = new CardEvent(this);
                    event.setEventType(1);
                    listener.onCardDetected(event);
                    startPolling();
                    break;
                } else {
                    SdkLog.debug("connect wifi--" + adapter.getId() + "--failed");

                    // triesLeft starts at 4, and the pre-decrement makes the fourth failed check
                    // the last one.
                    if (--triesLeft == 0) {
                        if (listener != null) {
                            CardEvent cardEvent = new CardEvent(WifiDevice.this);
                            cardEvent.setErrorMessage("connect wifi failed");
                            cardEvent.setEventType(4);
                            listener.onCardUpdated(cardEvent);
                        }
                        break;
                    }
                }
            }
        }
    }


    /**
     * Cancelling the old task sets its stopped flag and clears the transport's tag id before a
     * fresh task starts at once. run loops until stopped, so the 400 ms period only matters after
     * run returns, as it does after the socket-error limit, when the loop restarts with a fresh
     * count.
     */
    void startPolling() {
        // polling card status
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        if (pollTask != null) {
            pollTask.cancel();
        }
        pollTimer = new Timer();
        pollTask = new CardWatchTask();
        pollTimer.schedule(pollTask, 0, 400);

    }

    @Override
    public void disconnect() {
        // Cancelling the task sets its stopped flag, so its loop exits after the current pass.
        if (ObjectUtils.isNotNull(pollTask)) {
            pollTask.cancel();
            SdkLog.info("------Adapter device disconnect-----");
        }
        // The poll timer's thread ends with it; startPolling makes a new one.
        if (ObjectUtils.isNotNull(pollTimer)) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }


    /**
     * check card attached or removed and connection status
     */
    private class CardWatchTask extends TimerTask {
        /**
         * Set by cancel and checked at the top of each loop pass.
         */
        boolean stopped;
        private Socket socket;
        final int initialDelay;
        final int stepDelay;
        final int maxRetries;

        {
            stopped = false;
            initialDelay = 1;
            stepDelay = 1;
            maxRetries = 8;
        }

        @Override
        public void run() {
            boolean curCardAttachStatus;

            curCardAttachStatus = false;
            // Ten SocketExceptions end this run with a lost event; they need not be consecutive,
            // because the count is not reset on success.
            int socketErrorTimes = 10;
            while (!stopped) {
                try {
                    // The socket is opened lazily and reopened whenever it is closed, and the
                    // transport is pointed at this device and socket each time.
                    if (ObjectUtils.isNull(socket) || socket.isClosed()) {
                        socket = openSocket();
                        wifiCore.setDevice(WifiDevice.this);
                        wifiCore.attach(socket);
                        SdkLog.info("get socket connect");
                    }
                    // Work happens only when this value differs from the last one seen, so a card
                    // that stays attached is not synced again on every pass.
                    boolean isCardAttached = wifiCore.getTagId().isChanged();
                    if (isCardAttached != curCardAttachStatus) {
                        // card attach status changed
                        curCardAttachStatus = isCardAttached;
                        wifiCore.setAttached(isCardAttached);
                        if (isCardAttached) {
                            // card attached
                            syncCardId();
                        }
                        if (isCardAttached) {
                            // After syncing, the tag id is replaced by a new TagId built from the
                            // same bytes.
                            wifiCore.setTagId(new TagId(wifiCore.getTagId().toBytes()));


                        } else {
                            wifiCore.onReaderLost();
                        }
                    }
                    logDelay(isCardAttached ? "Card Attached" : "Card Unattached");
                } catch (IOException e) {
                    e.printStackTrace();
                    SdkLog.info("Card not found");
                    wifiCore.setAttached(false);
                    // Other IO errors retry indefinitely with the usual wait; only SocketException
                    // counts toward the limit.
                    if (!(e instanceof SocketException)) {
                        logDelay("Card Unattached, socket exception");
                    } else {
                        if (--socketErrorTimes <= 0) {
                            CardEvent event = new CardEvent(this);
                            event.setEventType(2);
                            listener.onCardLost(event);
                            break;
                        }
                        logDelay("Card Unattached, socket exception");

                    }
                }
            }
        }

        /**
         * Sleeps about 500 ms and logs the tip with the measured time; this sleep sets the pace of
         * every loop pass.
         */
        void logDelay(String tips) {
            long start = System.currentTimeMillis();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            SdkLog.debug(tips + ((System.currentTimeMillis() - start)) + "ms");
        }

        @Override
        public boolean cancel() {
            boolean cancelled = super.cancel();
            this.stopped = true;
            if (ObjectUtils.isNotNull(wifiCore.getTagId())) {
                wifiCore.getTagId().clear();
            }
            return cancelled;
        }

        void syncCardId() {
            try {
                // Preload runs only when no card is locked or the locked card's identifier bytes
                // differ from the tag now seen; the status is read in both cases.
                if (ObjectUtils.isNull(getLockedCard()) || !Arrays.equals(getLockedCard().getCID().toBytes(), wifiCore.getTagId().toBytes())) {
                    wifiCore.clearCard();
                    wifiCore.startPreload();
                }
                wifiCore.readCardStatus();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        /**
         * Host and port of the adapter's network, 192.168.88.1:8080 unless the system properties
         * evvirio.reader.host and evvirio.reader.port say otherwise. The connect blocks this timer thread.
         */
        private Socket openSocket() throws IOException {
            Socket socket = new Socket(System.getProperty("evvirio.reader.host", "192.168.88.1"), Integer.getInteger("evvirio.reader.port", 8080));
            return socket;
        }
    }

}
