/*
 * Binds the sync task engine to a card reader reached over a TCP socket. The factory overrides
 * choose the socket protocol classes, with 250-byte reads and 244-byte write pieces, and return
 * null for the state, control and time-sync protocols. attach wraps a socket in a SocketChannel
 * that writes each command and reads a reply buffer; getTagId polls it for the card on the reader.
 * A single lazily created instance is shared.
 */
package com.evvirio.iot.sdk.device.task;

import com.evvirio.iot.sdk.card.TagId;
import com.evvirio.iot.sdk.protocol.BaseProtocol;
import com.evvirio.iot.sdk.protocol.CommandSource;
import com.evvirio.iot.sdk.protocol.PagedReadProtocol;
import com.evvirio.iot.sdk.protocol.PieceWriter;
import com.evvirio.iot.sdk.protocol.SimpleReadProtocol;
import com.evvirio.iot.sdk.protocol.SingleBlockProtocol;
import com.evvirio.iot.sdk.protocol.WifiFirmwareProtocol;
import com.evvirio.iot.sdk.protocol.WifiReadProtocol;
import com.evvirio.iot.sdk.protocol.WifiStatusProtocol;
import com.evvirio.iot.sdk.protocol.WriteProtocol;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.evvirio.iot.sdk.util.SdkLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketCardTransport extends AbstractCardDevice {
    private static SocketCardTransport instance;
    private boolean active = true;
    private TagId tagId;

    protected SocketCardTransport() {
    }

    @Override
    protected BaseProtocol createStateProtocol() {
        return null;
    }

    @Override
    protected BaseProtocol createControlProtocol() {
        return null;
    }

    @Override
    protected BaseProtocol createStatusProtocol() {
        return new WifiStatusProtocol();
    }

    @Override
    protected BaseProtocol createTimeSyncProtocol() {
        return null;
    }

    public synchronized static SocketCardTransport getInstance() {
        if (ObjectUtils.isNull(instance)) {
            instance = new SocketCardTransport();
        }
        return instance;
    }

    @Override
    protected ProtocolTask createIdTask() {
        return TaskFactory.createTask(Integer.MIN_VALUE, new WifiReadProtocol());
    }

    @Override
    protected ProtocolTask createUriTask() {
        return TaskFactory.createTask(-2147483638, new SimpleReadProtocol());
    }

    @Override
    protected ProtocolTask createFirmwareTask() {
        return TaskFactory.createTask(-2147483637, new WifiFirmwareProtocol());
    }

    public SocketChannel getChannel() {
        // The cast assumes a SocketChannel was attached; with nothing attached it returns null.
        return (SocketChannel) transceiver;
    }

    public void attach(Socket socket) {
        if (transceiver != null) {
            transceiver.cancel();
        }
        transceiver = new SocketChannel(socket);
    }

    public void close() {
        if (transceiver instanceof SocketChannel) {
            getChannel().close();
        }
    }

    /**
     * Polls the reader once: the card's id while one is on it, else a cleared id. A failed poll
     * closes the socket, so the watcher opens a new one.
     */
    public TagId getTagId() {
        TagId polled = new TagId(new byte[0]);
        polled.clear();
        try {
            if (getChannel().readCardId()) {
                polled = new TagId(getChannel().getPayload());
            }
        } catch (IOException e) {
            close();
        }
        return polled;
    }

    public void setTagId(TagId tagId) {
        this.tagId = tagId;
    }

    /**
     * Forgets the previous card, so the next id read reports a new one.
     */
    public void clearCard() {
        tag = null;
    }

    public void readCardStatus() throws IOException {
        // Queues a status task with id 180, as startPreload does, but without the idleness check,
        // and starts the thread.
        ProtocolTask task = TaskFactory.createSequencedTask(0, createStatusProtocol());
        task.setTaskId(180);
        addTask(task);
        startTaskThread();
    }

    @Override
    protected BaseProtocol createMemoryReadProtocol(int startAddr, int length, int pieceLength) {
        return new PagedReadProtocol(startAddr, length, pieceLength);
    }

    @Override
    protected BaseProtocol createBlockReadProtocol(int startAddr) {
        return new SingleBlockProtocol(startAddr);
    }

    @Override
    protected BaseProtocol createReadProtocol(int startAddr, int length) {
        return createMemoryReadProtocol(startAddr, length, 250);
    }

    @Override
    protected BaseProtocol createPieceWriteProtocol(int startAddr, byte[] data, int pieceLength) {
        return new WriteProtocol(startAddr, data, pieceLength, PieceWriter.WriteMode.MODE_NORMAL);
    }

    @Override
    protected BaseProtocol createWriteProtocol(int startAddr, byte[] data) {
        return createPieceWriteProtocol(startAddr, data, 244);
    }

    public class SocketChannel extends Transceiver {

        private Socket socket;
        /**
         * readCardId returns false when the second reply byte equals firstCode or thirdCode.
         */
        final int firstCode = 1;
        final int secondCode = 1;
        final int thirdCode = 8;
        /**
         * Decoded payload of the last readCardId call, read back through getPayload.
         */
        byte[] payload;

        protected SocketChannel(Socket socket) {
            this.socket = socket;
        }

        public byte[] getPayload() {
            return payload;
        }

        @Override
        protected synchronized byte[] exchange(BaseProtocol mProtocol, byte[] cmd) throws IOException{
            OutputStream os = socket.getOutputStream();
            os.write(cmd);
            os.flush();
            byte[] buff = ((CommandSource)mProtocol).createResponseBuffer();
            InputStream in = socket.getInputStream();
            int read = in.read(buff);
            // A reply may come in several segments: reading goes on until the frame's header and
            // the length it gives (system code and payload) are in, or the buffer is full.
            while (read >= 0 && read < buff.length
                    && (read < 9 || read < 8 + (((buff[6] & 0xFF) << 8) | (buff[7] & 0xFF)))) {
                // Bytes 6 and 7 hold a big-endian length: with 0x00 and 0x14 the loop waits for 8
                // + 20 = 28 bytes, and it stops early at end of stream or when the buffer is full.
                int n = in.read(buff, read, buff.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // A non-zero status or a null decoded payload becomes an IOException; the frame is
            // checked even when the stream ended before it was complete.
            if(mProtocol.checkResponse(buff) != 0){
                throw new IOException();
            }
            byte[] commandPayload= mProtocol.onReceive(buff);
            if(commandPayload==null){
                SdkLog.error("Payload data == null");
                throw new IOException();
            }
            return commandPayload;
        }

        @Override
        protected synchronized byte[] sendData(BaseProtocol mProtocol, byte[] cmd) throws IOException {
            OutputStream os = socket.getOutputStream();
            os.write(cmd);
            os.flush();
            byte[] buff = ((CommandSource)mProtocol).createResponseBuffer();
            // Only one read call: a reply split across segments is decoded from whatever arrived
            // first, and no status check runs.
            socket.getInputStream().read(buff);
            byte[] commandPayload= mProtocol.onReceive(buff);
            if(commandPayload==null){
                throw new IOException();
            }
            return commandPayload;
        }

        public synchronized boolean readCardId () throws IOException{
            WifiReadProtocol idProtocol=  new WifiReadProtocol();
            OutputStream os = socket.getOutputStream();
            os.write(idProtocol.getCommand());
            os.flush();
            byte[] buff = idProtocol.createResponseBuffer();
            // Also a single read; the payload field is overwritten even when the state byte
            // reports no card id.
            socket.getInputStream().read(buff);
            payload = idProtocol.onReceive(buff);
            // the second response byte carries the card state
            if(buff[1]==firstCode || buff[1]==thirdCode ){
                return false;
            }

            return true;
        }
        /**
         * A close failure is only printed, so callers cannot tell that it failed.
         */
        public synchronized void close(){
            try {
                if(ObjectUtils.isNotNull(socket)) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
