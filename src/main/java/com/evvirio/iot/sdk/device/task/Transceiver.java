/*
 * Runs one protocol transfer at a time on its own thread: it sends each command the protocol
 * yields, advances when a step succeeds, and retries lost or rejected steps up to given counts.
 * The running flag guards the channel, so startThread refuses a second transfer while one runs.
 * Each transfer clears the flag just before its finish or cancel callbacks, so those callbacks can
 * start the next transfer. cancel sets a volatile flag that the loop checks before each step and
 * reports as a pause. Subclasses supply sendData for writes and exchange for reads.
 */
package com.evvirio.iot.sdk.device.task;

import com.evvirio.iot.sdk.protocol.BaseProtocol;
import com.evvirio.iot.sdk.util.SdkLog;

import java.io.IOException;

public abstract class Transceiver {

    /**
     * Read and written under the object lock; startThread sets it before the thread starts, so a
     * caller right after is already refused.
     */
    boolean running = false;
    Thread thread;
    /**
     * Volatile so the worker thread sees cancel without taking the lock; each new transfer resets
     * it.
     */
    volatile boolean cancelled;

    /**
     * Checks if no transfer is running.
     *
     * @return returns true if no transfer is running. Otherwise, returns false.
     */
    public synchronized boolean isIdle() {
        return !running;
    }

    private synchronized void setRunning(boolean onTrans) {
        this.running = onTrans;
    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * A protocol that is already done starts no thread, so no callback follows.
     */
    public void startRead(ReadCallback readCallback, BaseProtocol protocol, int tryTimes) throws IOException {
        if (!protocol.isDone()) {
            startThread(new ReadTask(readCallback, protocol, tryTimes));
        }
    }

    public void startWrite(WriteCallback writeCallback, BaseProtocol protocol, int tryLostTimes, int tryErrorTimes) throws IOException {
        if (!protocol.isDone()) {
            startThread(new WriteTask(writeCallback, protocol, tryLostTimes, tryErrorTimes));
        }
    }

    protected abstract byte[] sendData(BaseProtocol protocol, byte[] command) throws IOException;

    /**
     * Throws instead of queueing when busy; TaskManager checks isIdle before it dispatches.
     */
    synchronized void startThread(Runnable transImpl) throws IOException {
        if (!isIdle()) {
            throw new IOException("NFC channel blocked");
        }
        thread = new Thread(transImpl);
        cancelled = false;
        setRunning(true);
        thread.start();
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Reads use this and may get a TransportException, which ends the read as unauthenticated;
     * writes go through sendData instead.
     */
    protected abstract byte[] exchange(BaseProtocol protocol, byte[] command) throws IOException, TransportException;

    public interface WriteCallback {
        void onWriteCancel(int progress);

        void onWriteProgress(int progress);

        void onWriteLost(int progress);

        void onWritePause(int progress);

        void onWriteFinish(int progress);

        void onWriteError(int currentProgress, byte statusCode);

        void stop();
    }

    public interface ReadCallback {
        void onReadCancel(int progress);

        void onReadData(int progress, byte[] buffer);

        void onReadLost(int progress);

        void onReadPause(int progress);

        void onReadFinish(int progress);

        void onReadUnauthenticated();

    }

    class WriteTask implements Runnable {
        final WriteCallback callback;
        final BaseProtocol protocol;
        final int lostTryTimes;
        final int errorTryTimes;

        public WriteTask(WriteCallback writeCallback, BaseProtocol protocol, int tryLostTimes, int tryErrorTimes) {
            this.callback = writeCallback;
            this.protocol = protocol;
            this.lostTryTimes = tryLostTimes;
            this.errorTryTimes = tryErrorTimes;
        }

        /**
         * Each pass sends one command and checks the response. 15 stops the write, 0 advances and
         * reports progress, and any other value rolls back and resends until the error count runs
         * out.
         */
        @Override
        public void run() {
            int tryTimes = lostTryTimes;
            int writeErrorTimes = errorTryTimes;
            setRunning(true);
            while (!protocol.isDone() && protocol.isValid()) {
                if (isCancelled()) {
                    callback.onWritePause(protocol.getProgress());
                    break;
                }
                try {
                    byte[] cmdByte = protocol.getCommand();
                    byte[] data = sendData(protocol, cmdByte);
                    byte checkResult = protocol.checkResponse(data);
                    // 15: tag unauthenticated, 0: response accepted
                    if (checkResult == 15) {
                        callback.stop();
                        break;
                    } else if (checkResult == 0) {
                        protocol.advance();
                        callback.onWriteProgress(protocol.getProgress());
                        // Both counters reset after every accepted step, so the retry limits apply
                        // to each step, not to the whole transfer.
                        tryTimes = lostTryTimes;
                        writeErrorTimes = errorTryTimes;
                    } else {
                        System.err.println("response= " + data[0]);
                        if (writeErrorTimes > 0) {
                            writeErrorTimes--;
                            protocol.rollback();
                        } else {
                            callback.onWriteError(protocol.getProgress(), checkResult);
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Pre-decrement: with lostTryTimes 0 or 1 the first IOException already
                    // reports lost, and with 3 there are two rollback retries.
                    if (--tryTimes > 0) {
                        protocol.rollback();
                    } else {
                        callback.onWriteLost(protocol.getProgress());
                        break;
                    }
                }
            }
            // Cleared before the final callbacks so that a callback which starts the next transfer
            // finds the channel idle.
            setRunning(false);

            // The two checks are independent, so a protocol that is done and also invalid reports
            // both finish and cancel.
            if (protocol.isDone()) {
                callback.onWriteFinish(protocol.getProgress());
            }
            if (!protocol.isValid()) {
                callback.onWriteCancel(protocol.getProgress());
            }
        }
    }

    class ReadTask implements Runnable {

        final ReadCallback callback;
        final BaseProtocol protocol;
        final int tryTimes;

        public ReadTask(ReadCallback readCallback, BaseProtocol protocol, int tryTimes) {
            this.callback = readCallback;
            this.protocol = protocol;
            this.tryTimes = tryTimes;
        }

        /**
         * A failed read is resent without rollback while the error count lasts, and a
         * TransportException ends the loop at once; a success resets the count.
         */
        @Override
        public void run() {
            int errorTimes = tryTimes;
            setRunning(true);
            while (!protocol.isDone() && protocol.isValid()) {
                if (isCancelled()) {
                    callback.onReadPause(protocol.getProgress());
                    break;
                }
                long startMillsec = System.currentTimeMillis();
                try {
                    byte[] cmdByte = protocol.getCommand();
                    byte[] data = exchange(protocol, cmdByte);
                    callback.onReadData(protocol.getProgress(), data);
                    protocol.advance();
                    errorTimes = tryTimes;
                } catch (IOException e) {
                    long endMillsec = System.currentTimeMillis();
                    SdkLog.error("errorTimes=" + errorTimes + "  Exception time= " + (endMillsec - startMillsec));
                    e.printStackTrace();
                    // With tryTimes 1, as TaskManager passes, errorTimes drops to 0 and the read
                    // is reported lost at the first IOException.
                    if (--errorTimes > 0) {
                        continue;
                    }
                    callback.onReadLost(protocol.getProgress());
                    break;
                } catch (TransportException e) {
                    callback.onReadUnauthenticated();
                    break;
                }
            }
            setRunning(false);

            if (protocol.isDone()) {
                callback.onReadFinish(protocol.getProgress());
            }
            if (!protocol.isValid()) {
                callback.onReadCancel(protocol.getProgress());
            }
        }
    }
}
