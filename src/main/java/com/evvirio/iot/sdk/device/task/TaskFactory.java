/*
 * Builds ProtocolTask objects. The sequenced factory methods share a static counter under the
 * class lock.
 */
package com.evvirio.iot.sdk.device.task;

import com.evvirio.iot.sdk.protocol.BaseProtocol;

import java.util.List;

public class TaskFactory {


    private static int nextTaskId = 0;
    private static int sequenceCount = 0;

    public static ProtocolTask createTask(int priority, BaseProtocol protocol) {
        return new ProtocolTask(priority, protocol);
    }

    /**
     * The priority is the counter plus the given priority. For example, with a counter of 3 and a
     * priority of 0, the priority is 3 and the counter becomes 4. createTask leaves the counter
     * unchanged.
     */
    public static synchronized ProtocolTask createSequencedTask(int priority, BaseProtocol protocol) {
        ProtocolTask obj = new ProtocolTask(nextTaskId + priority, protocol);
        nextTaskId++;
        return obj;
    }


    public static synchronized ProtocolTask createMultiProtocolTask(int priority, List<BaseProtocol> payloadProtocols, List<BaseProtocol> sysProtocols) {
        ProtocolTask obj = new ProtocolTask(nextTaskId + priority, payloadProtocols, sysProtocols);
        nextTaskId++;
        return obj;
    }

}
