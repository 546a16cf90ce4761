/*
 * Runs a card read on a worker thread and relays its phases as broadcasts. The thread connects
 * through ConnectManager, finds the card whose id comes in the KEY_CARD_ITEM_CLICK extra, and
 * loads that card's settings with a ReadEventListener. Each callback stores its event in the
 * static lastEvent and broadcasts it as JSON in the CardFileReadEvent extra, with one action per
 * phase. Progress broadcasts are throttled through lastProgressTime.
 */
package com.evvirio.iot.nfctemp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.evvirio.iot.nfctemp.utils.ConnectManager;
import com.evvirio.iot.sdk.command.Device;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceException;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.OperationException;
import com.evvirio.iot.sdk.command.SdkException;
import com.evvirio.iot.sdk.command.SettingTransferEvent;
import com.evvirio.iot.sdk.command.SettingTransferListener;
import com.google.gson.Gson;

public class ReadService extends Service {
    /**
     * Latest event from any callback that broadcast. It is static, so it is shared across service
     * instances and stays set after a read ends.
     */
    public static SettingTransferEvent lastEvent = null;
    /**
     * Milliseconds of the last progress broadcast. Its start value of 0 lets the first progress
     * event through.
     */
    public static long lastProgressTime = 0;

    public ReadEventListener listener = new ReadEventListener();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service works only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command spawns its own thread, so two starts run two reads at once.
        new Thread() {
            @Override
            public void run() {
                super.run();
                startReadTask(intent);
            }
        }.start();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the samples of the card named by KEY_CARD_ITEM_CLICK through the current reader.
     */
    private void startReadTask(Intent intent) {
        // connect picks and attaches the reader, so it must run before getCurrentReader.
        ConnectManager.getInstance().connect(this);
        Device reader = ConnectManager.getInstance().getCurrentReader();
        DeviceCard card = DeviceHub.getManager().findCard(intent.getStringExtra("KEY_CARD_ITEM_CLICK"));
        try {
            // SDK exceptions here are only printed, and no broadcast reports them.
            reader.openReader(card, null).load(card.listSetting(), listener);
        } catch (SdkException | DeviceException | OperationException e) {
            e.printStackTrace();
        }
    }

    public class ReadEventListener implements SettingTransferListener {
        @Override
        public void onStart(SettingTransferEvent cardReadEvent) {
            ReadService.lastEvent = cardReadEvent;

            Intent intent = new Intent();
            intent.putExtra("CardFileReadEvent", new Gson().toJson(cardReadEvent));
            intent.setAction("READ_START_SERVICE");
            sendBroadcast(intent);
        }

        @Override
        public void onProgress(SettingTransferEvent cardReadEvent) {
            long times = System.currentTimeMillis();
            // broadcast progress at most once per second
            if (times - lastProgressTime > 1000) {
                ReadService.lastEvent = cardReadEvent;

                Intent intent = new Intent();
                intent.putExtra("CardFileReadEvent", new Gson().toJson(cardReadEvent));
                intent.setAction("READ_PROGRESS_SERVICE");
                sendBroadcast(intent);

                lastProgressTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onFinish(SettingTransferEvent cardReadEvent) {
            // Phase changes other than progress are not throttled, so the final state is sent even
            // right after a dropped progress event.
            ReadService.lastEvent = cardReadEvent;

            Intent intent = new Intent();
            intent.putExtra("CardFileReadEvent", new Gson().toJson(cardReadEvent));
            intent.setAction("READ_FINISH_SERVICE");
            sendBroadcast(intent);
        }

        @Override
        public void onPause(SettingTransferEvent cardReadEvent) {
            ReadService.lastEvent = cardReadEvent;

            Intent intent = new Intent();
            intent.putExtra("CardFileReadEvent", new Gson().toJson(cardReadEvent));
            intent.setAction("READ_PAUSE_SERVICE");
            sendBroadcast(intent);
        }

        @Override
        public void onResume(SettingTransferEvent cardReadEvent) {
            ReadService.lastEvent = cardReadEvent;

            Intent intent = new Intent();
            intent.putExtra("CardFileReadEvent", new Gson().toJson(cardReadEvent));
            intent.setAction("READ_RESUME_SERVICE");
            sendBroadcast(intent);
        }

        @Override
        public void onCancel(SettingTransferEvent cardReadEvent) {
            ReadService.lastEvent = cardReadEvent;

            Intent intent = new Intent();
            intent.putExtra("CardFileReadEvent", new Gson().toJson(cardReadEvent));
            intent.setAction("READ_CANCEL_SERVICE");
            sendBroadcast(intent);
        }
    }
}
