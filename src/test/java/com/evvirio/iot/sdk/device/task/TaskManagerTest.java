/*
 * Exercises the device layer's task machinery without hardware: TaskManager draining a queue of
 * protocol tasks through a Transceiver, a read refused as unauthenticated, the order in which a
 * ProtocolTask hands out system and normal protocols, and the socket channel reading a reply frame
 * that arrives in two writes from a loopback server. Managers come from manager(), whose command
 * hooks do nothing and whose id, URI and firmware tasks are already finished.
 */
package com.evvirio.iot.sdk.device.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evvirio.iot.sdk.command.Cid;
import com.evvirio.iot.sdk.protocol.BaseProtocol;
import com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol;
import com.evvirio.iot.sdk.protocol.PagedReadProtocol;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    /** A channel whose every exchange answers at once, so a transfer ends before its worker does. */
    private static class InstantChannel extends Transceiver {
        @Override
        protected byte[] sendData(BaseProtocol protocol, byte[] command) {
            // A zero-filled reply of 9 bytes, the length of a frame header with no payload,
            // returned for every command.
            return new byte[9];
        }

        @Override
        protected byte[] exchange(BaseProtocol protocol, byte[] command) {
            return new byte[9];
        }
    }

    /**
     * Advances a firmware read once, which the third test shows is enough to finish it, so the
     * task holding it has nothing left to run.
     */
    private static ProtocolTask finishedTask(int priority) {
        BaseProtocol protocol = new FirmwareVersionProtocol();
        protocol.advance();
        return new ProtocolTask(priority, protocol);
    }

    private static TaskManager manager() {
        return new TaskManager() {
            public void handleCommand(Cid command) { }
            protected void handleResponse(Cid content) { }
            public void onReaderLost() { }
            // The built-in tasks sit at Integer.MIN_VALUE, MIN_VALUE + 10 (-2147483638) and
            // MIN_VALUE + 11 (-2147483637), below the priorities 0 to 49 that the tests queue.
            protected ProtocolTask createIdTask() { return finishedTask(Integer.MIN_VALUE); }
            protected ProtocolTask createUriTask() { return finishedTask(-2147483638); }
            protected ProtocolTask createFirmwareTask() { return finishedTask(-2147483637); }
        };
    }

    @Test
    public void everyQueuedReadRunsOnAChannelThatAnswersAtOnce() throws Exception {
        TaskManager manager = manager();
        // The channel is set before the worker starts; the third test starts one without any.
        manager.transceiver = new InstantChannel();
        List<BaseProtocol> reads = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            reads.add(new FirmwareVersionProtocol());
            manager.addTask(new ProtocolTask(i, reads.get(i)));
        }
        manager.startTaskThread();
        // Waits at most 100 × 50 ms = 5 s for the last-queued read, then requires all 50 to be
        // done, so no queued read may be skipped.
        for (int i = 0; i < 100 && !reads.get(49).isDone(); i++) {
            Thread.sleep(50);
        }
        for (BaseProtocol read : reads) {
            assertTrue(read.isDone());
        }
    }

    @Test
    public void aReadRefusedAsUnauthenticatedEndsOnce() throws Exception {
        // Answers sendData but throws TransportException from every exchange, the failure this
        // test expects startRead to report as unauthenticated.
        Transceiver refusing = new Transceiver() {
            @Override
            protected byte[] sendData(BaseProtocol protocol, byte[] command) {
                return new byte[9];
            }

            @Override
            protected byte[] exchange(BaseProtocol protocol, byte[] command) throws TransportException {
                throw new TransportException();
            }
        };
        AtomicInteger refusals = new AtomicInteger();
        refusing.startRead(new Transceiver.ReadCallback() {
            public void onReadCancel(int progress) { }
            public void onReadData(int progress, byte[] buffer) { }
            public void onReadLost(int progress) { }
            public void onReadPause(int progress) { }
            public void onReadFinish(int progress) { }
            public void onReadUnauthenticated() { refusals.incrementAndGet(); }
        }, new FirmwareVersionProtocol(), 3);
        // After 300 ms the unauthenticated callback must have fired exactly once and the
        // transceiver must be idle again.
        Thread.sleep(300);
        assertEquals(1, refusals.get());
        assertTrue(refusing.isIdle());
    }

    @Test
    public void aTaskTellsWhenItRunsItsSystemProtocolsAndNothingStartsWithoutAChannel() {
        BaseProtocol system = new FirmwareVersionProtocol();
        // One normal and one system protocol: the system one is handed out first, and once it is
        // advanced the next call leaves system mode.
        ProtocolTask task = new ProtocolTask(0, Collections.singletonList((BaseProtocol) new FirmwareVersionProtocol()), Collections.singletonList(system));
        assertSame(system, task.getNextProtocol());
        assertTrue(task.isUsingSysProtocol());
        system.advance();
        task.getNextProtocol();
        assertFalse(task.isUsingSysProtocol());

        // No transceiver is set here; the test passes as long as starting the thread with a queued
        // task throws nothing.
        TaskManager manager = manager();
        manager.addTask(new ProtocolTask(0, new FirmwareVersionProtocol()));
        manager.startTaskThread();
    }

    @Test
    public void aReaderReplyInTwoSegmentsIsReadWhole() throws Exception {
        // Port 0 takes a free loopback port; a backlog of 1 suffices for the single connection.
        try (ServerSocket reader = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket connection = reader.accept()) {
                    // Takes in the request (the framed read is 16 bytes) before answering.
                    connection.getInputStream().read(new byte[16]);
                    // A 9-byte header and 250 payload bytes; byte 7 is the length 251, payload
                    // plus one, and byte 8 is 2, as reply frames carry.
                    byte[] frame = new byte[9 + 250];
                    frame[0] = (byte) 0xAA;
                    frame[7] = (byte) 251;
                    frame[8] = 2;
                    Arrays.fill(frame, 9, frame.length, (byte) 0x5A);
                    OutputStream out = connection.getOutputStream();
                    // Sends the first 100 bytes, waits 200 ms, then the remaining 159, so exchange
                    // has to keep reading until the length in the header is met.
                    out.write(frame, 0, 100);
                    out.flush();
                    Thread.sleep(200);
                    out.write(frame, 100, frame.length - 100);
                } catch (Exception closed) {
                    // the test has ended
                }
            }).start();
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), reader.getLocalPort())) {
                PagedReadProtocol read = new PagedReadProtocol(2048, 1024, 250);
                byte[] payload = SocketCardTransport.getInstance().new SocketChannel(socket).exchange(read, read.getCommand());
                // The last payload byte is 0x5A only if all 250 bytes after the header were read.
                assertEquals(0x5A, payload[249]);
            }
        }
    }
}
