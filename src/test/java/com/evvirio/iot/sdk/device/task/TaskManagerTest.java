package com.evvirio.iot.sdk.device.task;

import static org.junit.Assert.assertTrue;

import com.evvirio.iot.sdk.command.Cid;
import com.evvirio.iot.sdk.protocol.BaseProtocol;
import com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol;
import java.util.ArrayList;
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
            return new byte[9];
        }

        @Override
        protected byte[] exchange(BaseProtocol protocol, byte[] command) {
            return new byte[9];
        }
    }

    private static ProtocolTask finishedTask(int priority) {
        BaseProtocol protocol = new FirmwareVersionProtocol();
        protocol.advance();
        return new ProtocolTask(priority, protocol);
    }

    @Test
    public void everyQueuedReadRunsOnAChannelThatAnswersAtOnce() throws Exception {
        TaskManager manager = new TaskManager() {
            public void handleCommand(Cid command) { }
            protected void handleResponse(Cid content) { }
            public void onReaderLost() { }
            protected ProtocolTask createIdTask() { return finishedTask(Integer.MIN_VALUE); }
            protected ProtocolTask createUriTask() { return finishedTask(-2147483638); }
            protected ProtocolTask createFirmwareTask() { return finishedTask(-2147483637); }
        };
        manager.transceiver = new InstantChannel();
        List<BaseProtocol> reads = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            reads.add(new FirmwareVersionProtocol());
            manager.addTask(new ProtocolTask(i, reads.get(i)));
        }
        manager.startTaskThread();
        for (int i = 0; i < 100 && !reads.get(49).isDone(); i++) {
            Thread.sleep(50);
        }
        for (BaseProtocol read : reads) {
            assertTrue(read.isDone());
        }
    }
}
