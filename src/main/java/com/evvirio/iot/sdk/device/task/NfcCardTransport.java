/*
 * Binds the sync task engine to an NFC card through IsoDep: the factory overrides pick the NFC
 * protocol classes, and attach installs a channel that sends each command with transceive. Reads
 * use 250-byte pieces and writes 244-byte pieces. A single lazily created instance is shared, and
 * attaching a new tag cancels the previous channel first.
 */
package com.evvirio.iot.sdk.device.task;

import android.nfc.tech.IsoDep;

import com.evvirio.iot.sdk.protocol.BaseProtocol;
import com.evvirio.iot.sdk.protocol.ControlProtocol;
import com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol;
import com.evvirio.iot.sdk.protocol.FlashReadProtocol;
import com.evvirio.iot.sdk.protocol.MemoryReadProtocol;
import com.evvirio.iot.sdk.protocol.PieceWriter;
import com.evvirio.iot.sdk.protocol.ReadMemoryProtocol;
import com.evvirio.iot.sdk.protocol.SimpleReadBase;
import com.evvirio.iot.sdk.protocol.StateProtocol;
import com.evvirio.iot.sdk.protocol.StatusProtocol;
import com.evvirio.iot.sdk.protocol.TimeSyncProtocol;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.evvirio.iot.sdk.util.SdkLog;

import java.io.IOException;

public class NfcCardTransport extends AbstractCardDevice {
    private static NfcCardTransport instance;

    protected NfcCardTransport() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public synchronized static NfcCardTransport getInstance() {
        if (ObjectUtils.isNull(instance)) {
            instance = new NfcCardTransport();
        }
        return instance;
    }

    @Override
    protected BaseProtocol createStateProtocol() {
        return new StateProtocol();
    }

    @Override
    protected BaseProtocol createControlProtocol() {
        return new ControlProtocol();
    }

    @Override
    protected BaseProtocol createStatusProtocol() {
        return new StatusProtocol();
    }

    @Override
    protected BaseProtocol createTimeSyncProtocol() {
        return new TimeSyncProtocol();
    }

    @Override
    protected ProtocolTask createIdTask() {
        // Integer.MIN_VALUE is the id hasActiveTask skips, so this task never counts as active.
        return TaskFactory.createTask(Integer.MIN_VALUE, new ReadMemoryProtocol());
    }

    @Override
    protected ProtocolTask createUriTask() {
        return TaskFactory.createTask(-2147483638, new SimpleReadBase());
    }

    @Override
    protected ProtocolTask createFirmwareTask() {
        return TaskFactory.createTask(-2147483637, new FirmwareVersionProtocol());
    }

    @Override
    protected BaseProtocol createMemoryReadProtocol(int startAddr, int length, int pieceLength) {
        return new MemoryReadProtocol(startAddr, length, pieceLength);
    }

    @Override
    protected BaseProtocol createBlockReadProtocol(int startAddr) {
        return new FlashReadProtocol(startAddr);
    }

    @Override
    protected BaseProtocol createReadProtocol(int startAddr, int length) {
        return createMemoryReadProtocol(startAddr, length, 250);
    }

    @Override
    protected BaseProtocol createPieceWriteProtocol(int startAddr, byte[] data, int pieceLength) {
        return new PieceWriter(startAddr, data, pieceLength, PieceWriter.WriteMode.MODE_NORMAL);
    }

    @Override
    protected BaseProtocol createWriteProtocol(int startAddr, byte[] data) {
        return createPieceWriteProtocol(startAddr, data, 244);
    }

    public void attach(IsoDep isoDep) {
        // The previous channel, if any, is cancelled before being replaced.
        if (transceiver != null) {
            transceiver.cancel();
        }
        transceiver = new IsoDepChannel(isoDep);
    }

    class IsoDepChannel extends Transceiver {
        private IsoDep isoDep;

        public IsoDepChannel(IsoDep dep) {
            isoDep = dep;
            SdkLog.debug("set IsoDep");
        }

        @Override
        protected synchronized byte[] exchange(BaseProtocol protocol, byte[] cmd) throws IOException, TransportException{
            byte[] result = isoDep.transceive(cmd);
            // Status 15 raises TransportException, any other non-zero status raises IOException,
            // and only status 0 reaches onReceive.
            byte status = protocol.checkResponse(result);
            if (status == 15) {
                throw new TransportException();
            }
            if (status != 0) {
                throw new IOException();
            }
            return protocol.onReceive(result);
        }

        @Override
        protected synchronized byte[] sendData(BaseProtocol protocol, byte[] cmd) throws IOException {
            // Unlike exchange, the reply goes to onReceive without a status check.
            byte[] result = isoDep.transceive(cmd);
            return protocol.onReceive(result);
        }
    }
}
