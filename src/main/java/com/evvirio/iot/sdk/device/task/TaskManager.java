/*
 * Runs a priority queue of protocol tasks, one protocol at a time, over a Transceiver, and reports
 * each step to the read and write listeners. The first task added also queues built-in ID, URI and
 * firmware tasks, and the read callback later recognises each of them by its fixed priority.
 * startTaskThread launches a short worker that takes the head task's next protocol and hands it to
 * the transceiver, which runs the transfer on its own thread and calls back into ReadCallbackImpl
 * or WriteCallbackImpl. The finish and cancel callbacks drop the completed task and call
 * startTaskThread again, so the queue drains as a chain of transfers. currentTask and
 * currentProtocol are set by the worker and read by the callbacks and notify checks, so those need
 * a task to have been dispatched first.
 */
package com.evvirio.iot.sdk.device.task;

import android.net.Uri;

import com.evvirio.iot.sdk.command.Cid;
import com.evvirio.iot.sdk.card.TagId;
import com.evvirio.iot.sdk.listener.ActionListener;
import com.evvirio.iot.sdk.listener.ActionResult;
import com.evvirio.iot.sdk.listener.StatusListener;
import com.evvirio.iot.sdk.listener.StatusResult;
import com.evvirio.iot.sdk.protocol.BaseProtocol;
import com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol;
import com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol.FirmwareInfo;
import com.evvirio.iot.sdk.protocol.SimpleReadBase;
import com.evvirio.iot.sdk.util.ByteUtils;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.evvirio.iot.sdk.util.SdkLog;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public abstract class TaskManager {

    /**
     * Each transfer gets these same two instances, so every read or write callback lands on the
     * same object, whichever task started the transfer.
     */
    ReadCallbackImpl readCallback = new ReadCallbackImpl();
    WriteCallbackImpl writeCallback = new WriteCallbackImpl();
    protected Transceiver transceiver;
    /**
     * Set by TaskRunnable just before dispatch; the callbacks use its priority to pick how
     * received data is handled and whether listeners hear about it.
     */
    protected ProtocolTask currentTask;
    /**
     * Pending tasks, with the smallest priority at the head; created by the first addTask, and
     * clearTasks empties it without replacing it.
     */
    protected PriorityQueue<ProtocolTask> tasks;
    /**
     * Snapshot filled by backupTasks; null until backupTasks first runs with a queue present.
     */
    private PriorityQueue<ProtocolTask> sortedTasks;
    protected BaseProtocol currentProtocol;
    protected TagId tag;
    ActionListener readListener;
    StatusListener writeListener;
    /**
     * The TaskRunnable worker; startTaskThread waits on it and never starts a second one while it
     * is alive.
     */
    Thread thread;
    /**
     * Set by pause and cleared only when startTaskThread launches a worker; a worker that finds it
     * set returns without dispatching anything.
     */
    boolean paused;
    TaskRunnable taskRunner = new TaskRunnable();

    protected void addTask(ProtocolTask task) {
        // Only the first task creates the queue and brings in the built-in tasks; later calls just
        // enqueue, so built-in tasks removed by clearTasks come back only through resume.
        if (ObjectUtils.isNull(tasks)) {
            tasks = new PriorityQueue<>(11, new TaskComparator());
            tasks.add(task);
            // Called after the add so addDefaultTask finds a head to inspect, since it returns
            // early on an empty queue.
            addDefaultTask();
        } else {
            tasks.add(task);
            SdkLog.error("add task ,task.getIdentifier=" + task.getTaskId());
        }
    }

    protected void addTasks(List<ProtocolTask> tasks) {
        if (ObjectUtils.isNull(tasks) || ObjectUtils.isZero(tasks.size())) {
            return;
        }
        // Each element goes through addTask, so the first task of the first list also brings in
        // the built-in tasks.
        for (int i = 0; i < tasks.size(); i++) {
            addTask(tasks.get(i));
        }
    }

    public abstract void handleCommand(Cid command);

    protected abstract void handleResponse(Cid content);

    protected void onUriReceived(Uri uri) {
    }

    protected void onFirmwareInfoReceived(FirmwareInfo firmwareInfo) {
    }

    public abstract void onReaderLost();

    /**
     * One TagId is kept across reads and updated with each new UID, and its isChanged result picks
     * the path: a changed tag goes to handleResponse, an unchanged one to handleCommand. Both
     * handlers receive a new TagId built from the same bytes, not the stored object.
     */
    private void handleTag(byte[] tagID) {
        if (ObjectUtils.isNotNull(tag)) {
            tag.updateUid(tagID);
        } else {
            tag = new TagId(tagID);
        }
        if (tag.isChanged()) {
            handleResponse(new TagId(tagID));
        } else {
            handleCommand(new TagId(tagID));
        }
    }

    /**
     * Runs on the transceiver's thread. Finish and cancel drop the task and start the next one,
     * lost tells the subclass and calls resume, and pause only reports.
     */
    private class ReadCallbackImpl implements Transceiver.ReadCallback {

        @Override
        public void onReadData(int progress, byte[] tagID) {
            // The five-argument overload puts progress into the total amount and the protocol
            // length into the target amount; type 2 reaches the listener's onProgress.
            ActionResult event = createReadEvent("onRead", progress, currentProtocol.getTotalLength(), tagID, 2);
            notifyReadEvent(event);
            // The built-in tasks are told apart by their priority: tag ID, URI and firmware
            if (ObjectUtils.isEqual(currentTask.getPriority(), Integer.MIN_VALUE)) {
                SdkLog.error("ID task,Card ID: " + ByteUtils.toDecimalString(tagID));
                handleTag(tagID);
            } else if (ObjectUtils.isEqual(currentTask.getPriority(), -2147483638)) {
                // The cast relies on the task with this priority running a SimpleReadBase
                // protocol, whose parseUri turns the received bytes into a Uri.
                Uri uri = ((SimpleReadBase) currentProtocol).parseUri(tagID);
                onUriReceived(uri);
                System.out.println("uri=" + uri);
            } else if (ObjectUtils.isEqual(currentTask.getPriority(), -2147483637)) {
                // The cast likewise relies on the protocol being a FirmwareVersionProtocol; a null
                // result is only skipped in the log and is still passed to onFirmwareInfoReceived.
                FirmwareInfo firmwareInfo = ((FirmwareVersionProtocol) currentProtocol).parseFirmware(tagID);
                if (ObjectUtils.isNotNull(firmwareInfo)) {
                    SdkLog.info("NfcFirmwareInfo,getFirmwareVersion=" + firmwareInfo.getVersion() + "  getStcFirmwareVersion=" + firmwareInfo.getRomVersion());
                }
                onFirmwareInfoReceived(firmwareInfo);
            }
        }

        @Override
        public void onReadCancel(int progress) {
            SdkLog.info("TaskManager onCancel");
            ActionResult event = createReadEvent("onReadCancel", progress, 6);
            notifyReadEvent(event);
            // Removal comes before startTaskThread so findNextTask sees what follows. A task that
            // still has another protocol stays queued, and that protocol runs next.
            removeFinishedTask();
            startTaskThread();
        }

        @Override
        public void onReadLost(int progress) {
            SdkLog.info("TaskManager onReadLost");
            ActionResult event = createReadEvent("onReadLost", progress, 4);
            notifyReadEvent(event);
            onReaderLost();
            // resume re-adds any missing built-in tasks before trying to start the next worker.
            resume();
        }

        @Override
        public void onReadPause(int progress) {
            ActionResult event = createReadEvent("onReadPause", progress, 4);
            notifyReadEvent(event);
        }

        @Override
        public void onReadFinish(int progress) {
            SdkLog.info("TaskManager onReadFinish");

            // Type 3 reaches onComplete, and the payload is null because the data went out earlier
            // through onReadData.
            ActionResult event = createReadEvent("onReadFinish", progress, currentProtocol.getTotalLength(), null, 3);
            notifyReadEvent(event);
            removeFinishedTask();
            startTaskThread();
        }

        @Override
        public void onReadUnauthenticated() {
            // Only logged: no listener event is sent and no further task is started from here.
            SdkLog.info("ReadCallback tag unauthenticated");
        }
    }

    /**
     * Mirrors the read callbacks for writes. Finish drops the task and starts the next, cancel and
     * lost call resume, and pause, progress and error only report.
     */
    private class WriteCallbackImpl implements Transceiver.WriteCallback {

        @Override
        public void stop() {
            // WriteTask calls this when the response check returns 15; only a message is printed,
            // with no listener event.
            System.out.println("WriteCallbackImp Tag unauthenticated");
        }

        @Override
        public void onWriteProgress(int progress) {
            StatusResult event = createWriteEvent("onWriteProgress", progress, 2);
            notifyWriteEvent(event);
        }

        @Override
        public void onWriteCancel(int progress) {
            StatusResult event = createWriteEvent("onWriteCancel", progress, 6);
            notifyWriteEvent(event);
            resume();
        }

        @Override
        public void onWriteLost(int progress) {
            // Lost and pause use type 4, which reaches the listener's onFailure, with the error
            // text set on the event.
            StatusResult event = createWriteEvent("Card Lost", "Card Lost", progress, 4);
            notifyWriteEvent(event);
            onReaderLost();
            resume();
        }

        @Override
        public void onWritePause(int progress) {
            StatusResult event = createWriteEvent("onWritePause", "Card Lost", progress, 4);
            notifyWriteEvent(event);
        }

        @Override
        public void onWriteFinish(int progress) {
            StatusResult event = createWriteEvent("onWriteFinish", progress, 3);
            notifyWriteEvent(event);

            removeFinishedTask();
            startTaskThread();
        }

        @Override
        public void onWriteError(int progress, byte statusCode) {
            // WriteTask calls this once its error retries are used up. The statusCode is not put
            // into the event, and type 6 reaches onCancel.
            StatusResult event = createWriteEvent("WaferException", "WaferException", progress, 6);
            notifyWriteEvent(event);
        }
    }

    /**
     * Peeks at the head, which holds the smallest priority. If that priority isn't
     * Integer.MIN_VALUE, the value onReadData treats as the ID task, then no queued task has it,
     * so a new ID task is added. The URI and firmware tasks are added only when no queued task
     * already has their priority, and an empty queue gets nothing.
     */
    protected void addDefaultTask() {
        SdkLog.info("Add Default task");
        ProtocolTask currentTask = tasks.peek();
        if (ObjectUtils.isNull(currentTask)) {
            return;
        }
        if (currentTask.getPriority() != Integer.MIN_VALUE) {
            tasks.add(createIdTask());
        }
        addUriTask();
        addFirmwareTask();
    }

    protected abstract ProtocolTask createIdTask();

    /**
     * PriorityQueue's iterator has no set order, but the scan only asks whether any queued task
     * already has priority -2147483638, so order doesn't matter.
     */
    protected void addUriTask() {
        boolean isHasTask = false;
        for (Iterator<ProtocolTask> iterable = tasks.iterator(); iterable.hasNext(); ) {
            ProtocolTask task = iterable.next();
            if (task.getPriority() == -2147483638) {
                isHasTask = true;
                break;
            }
        }
        if (!isHasTask) {
            addTask(createUriTask());
        }
    }

    protected abstract ProtocolTask createUriTask();

    /**
     * Same presence check as addUriTask, for priority -2147483637; addTask here never re-enters
     * addDefaultTask because the queue already exists.
     */
    protected void addFirmwareTask() {
        boolean isHasTask = false;
        for (Iterator<ProtocolTask> iterable = tasks.iterator(); iterable.hasNext(); ) {
            ProtocolTask task = iterable.next();
            if (task.getPriority() == -2147483637) {
                isHasTask = true;
                break;
            }
        }
        if (!isHasTask) {
            addTask(createFirmwareTask());
        }
    }

    protected abstract ProtocolTask createFirmwareTask();

    /**
     * A new worker starts only when the transceiver is idle, an incomplete task exists, and no
     * earlier worker thread is still alive. An earlier worker that is still ending is waited for
     * (its transfer may call back before it has ended); wait() lets it take this lock meanwhile.
     * Starting clears paused.
     */
    protected synchronized void startTaskThread() {
        // Polls every 5 ms. The current-thread test keeps a worker from waiting on itself, and an
        // interrupt gives up without starting anything.
        while (ObjectUtils.isNotNull(thread) && thread.isAlive() && thread != Thread.currentThread()) {
            try {
                wait(5);
            } catch (InterruptedException e) {
                return;
            }
        }
        SdkLog.info(transceiver + "   isIdle=" + (ObjectUtils.isNotNull(transceiver) && transceiver.isIdle()));
        // An idle transceiver is needed because startThread throws on a busy channel; findNextTask
        // here also drops completed tasks from the head of the queue.
        if (ObjectUtils.isNotNull(transceiver) && transceiver.isIdle() && ObjectUtils.isNotNull(findNextTask())) {
            // Still true only when the caller is the worker thread itself, so a second worker is
            // never started beside it.
            if (!ObjectUtils.isNull(thread) && thread.isAlive()) {
                SdkLog.info("mThread==null||!mThread.isAlive()=false");
                return;
            }
            SdkLog.info("Start new Task Protocol");
            paused = false;
            // A new Thread is created each time because a Thread can be started only once; the one
            // TaskRunnable is reused.
            thread = new Thread(taskRunner);
            thread.start();
        }
    }

    protected void removeFinishedTask() {
        // Removes the head only when it has no further protocol; otherwise the task stays so its
        // next protocol runs on the next start. An empty queue is left alone.
        if (!tasks.isEmpty() && ObjectUtils.isNull(tasks.peek().getNextProtocol())) {
            tasks.remove();
        }
    }

    /**
     * The transfer loop sees the cancel flag at its next step and reports a pause. paused stops a
     * worker that has not yet dispatched, and the clear drops every task, built-in ones included.
     */
    public void pause() {
        if (ObjectUtils.isNotNull(transceiver)) {
            transceiver.cancel();
        }
        paused = true;
        clearTasks();
    }

    public void clearTasks() {
        if (ObjectUtils.isNotNull(tasks)) {
            tasks.clear();
        }
    }

    /**
     * Copies into a new queue with the same ordering. The task objects are shared rather than
     * copied, so later progress shows in both; a null queue leaves any earlier snapshot in place.
     */
    public void backupTasks() {
        if (ObjectUtils.isNull(tasks)) {
            return;
        }
        sortedTasks = new PriorityQueue<>(11, new TaskComparator());
        Iterator<ProtocolTask> iterable = tasks.iterator();
        while (iterable.hasNext()) {
            sortedTasks.add(iterable.next());
        }
    }

    public PriorityQueue<ProtocolTask> getSortedTasks() {
        return sortedTasks;
    }

    /**
     * After clearTasks the queue is empty, so addDefaultTask adds nothing and no worker starts
     * until tasks are queued again.
     */
    public void resume() {
        SdkLog.debug("resume task");
        addDefaultTask();
        startTaskThread();
    }

    private class TaskRunnable implements Runnable {

        /**
         * Runs once per start: it takes the head incomplete task and its next protocol, hands them
         * to the transceiver, and ends while the transfer goes on on the transceiver's thread.
         */
        @Override
        public void run() {
            if (paused) {
                return;
            }
            currentTask = findNextTask();
            if (ObjectUtils.isNull(currentTask)) {
                return;
            }
            currentProtocol = currentTask.getNextProtocol();
            try {
                // protocol type 0 reads, 1 writes
                switch (currentProtocol.getType()) {
                    case 0:
                        dispatchRead(currentProtocol);
                        break;
                    case 1:
                        dispatchWrite(currentProtocol);
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                // An IOException here comes from startThread when the channel is busy; it is only
                // printed, and the task stays queued.
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops completed tasks from the head until an incomplete one is found, so calling it changes
     * the queue; returns null once the queue is empty.
     */
    private ProtocolTask findNextTask() {
        while (!tasks.isEmpty()) {
            ProtocolTask task = tasks.peek();
            if (!task.isComplete()) {
                return task;
            }
            removeFinishedTask();
        }
        return null;
    }

    /**
     * A protocol already under way restarts with a resume event (type 5), a done one only reports
     * finish (type 3) and starts no transfer, and otherwise a start event (type 1) comes first.
     * With tryTimes 1, the first IOException in ReadTask ends the read as lost.
     */
    private void dispatchRead(BaseProtocol protocol) throws IOException {

        int tryTimes = 1;
        if (!protocol.isIdle()) {
            ActionResult event = createReadEvent("read resume", protocol.getTotalLength(), protocol.getProgress(), 5);
            notifyReadEvent(event);
            transceiver.startRead(readCallback, protocol, tryTimes);
        } else if (protocol.isDone()) {
            ActionResult event = createReadEvent("read finished", protocol.getTotalLength(), protocol.getProgress(), 3);
            notifyReadEvent(event);
        } else {
            ActionResult event = createReadEvent("read start", protocol.getTotalLength(), protocol.getProgress(), 1);
            notifyReadEvent(event);
            transceiver.startRead(readCallback, protocol, tryTimes);
        }
    }

    /**
     * Ascending by priority, so Integer.MIN_VALUE sorts before -2147483638, which sorts before 0.
     * It compares the values instead of subtracting them, since MIN_VALUE minus a positive
     * priority would overflow.
     */
    private static class TaskComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            return compareTasks((ProtocolTask) object1, (ProtocolTask) object2);
        }

        public int compareTasks(ProtocolTask task1, ProtocolTask task2) {
            if (ObjectUtils.isNull(task1) && ObjectUtils.isNull(task2)) {
                return 0;
            }
            if (ObjectUtils.isNotNull(task1) && ObjectUtils.isNull(task2)) {
                return 1;
            }
            int priorityFirst = task1.getPriority();
            int prioritySecond = task2.getPriority();
            return priorityFirst > prioritySecond ? 1 : priorityFirst < prioritySecond ? -1 : 0;
        }
    }

    /**
     * Checks done before in-progress, the reverse of dispatchRead's order. A write under way is
     * rolled back before it restarts, as WriteTask does before each retry. Example: with 0 lost
     * retries and 3 error retries, the first IOException ends the write as lost, while a rejected
     * response is resent three times and the fourth rejection reports onWriteError.
     */
    private void dispatchWrite(BaseProtocol protocol) throws IOException {
        if (protocol.isDone()) {
            StatusResult event = createWriteEvent("write finish", protocol.getProgress(), protocol.getTotalLength(), 3);
            notifyWriteEvent(event);
        } else if (!protocol.isIdle()) {
            StatusResult event = createWriteEvent("write resume", protocol.getProgress(), protocol.getTotalLength(), 5);
            notifyWriteEvent(event);
            protocol.rollback();
            transceiver.startWrite(writeCallback, protocol, 0, 3);
        } else {
            StatusResult event = createWriteEvent("write start", protocol.getProgress(), protocol.getTotalLength(), 1);
            notifyWriteEvent(event);
            transceiver.startWrite(writeCallback, protocol, 0, 3);
        }
    }

    public void setOnReadListener(ActionListener readListener) {
        this.readListener = readListener;
    }

    public void setOnWriteListener(StatusListener writeListener) {
        this.writeListener = writeListener;
    }

    protected synchronized ActionResult createReadEvent(String internal_msg, int progress, int total_size, byte[] payload, int type) {
        ActionResult event = new ActionResult(internal_msg);
        event.setTargetAmount(total_size);
        event.setTotalAmount(progress);
        event.setPayload(payload);
        event.setEventType(type);
        return event;
    }

    /**
     * Takes the total before the progress, unlike the five-argument form, and always sets a null
     * payload; dispatchRead passes its arguments in that order.
     */
    protected synchronized ActionResult createReadEvent(String internal_msg, int total_size, int progress, int type) {
        ActionResult event = new ActionResult(internal_msg);
        event.setTargetAmount(total_size);
        event.setTotalAmount(progress);
        event.setPayload((byte[]) null);
        event.setEventType(type);
        return event;
    }

    /**
     * Sets no target amount and no payload; the cancel, lost and pause callbacks use it, since
     * they only know the progress.
     */
    protected synchronized ActionResult createReadEvent(String internal_msg, int progress, int type) {
        ActionResult event = new ActionResult(internal_msg);
        event.setTotalAmount(progress);
        event.setEventType(type);
        return event;
    }

    /**
     * Clears the error, so listeners can tell plain progress and finish events apart from lost,
     * pause and error events, which carry text.
     */
    protected synchronized StatusResult createWriteEvent(String internal_msg, int progress, int type) {
        StatusResult event = new StatusResult(internal_msg);
        event.setError((String) null);
        event.setTotalAmount(progress);
        event.setEventType(type);
        return event;
    }

    protected synchronized StatusResult createWriteEvent(String internal_msg, String error, int progress, int type) {
        StatusResult event = new StatusResult(internal_msg);
        event.setError(error);
        event.setTotalAmount(progress);
        event.setEventType(type);
        return event;
    }

    /**
     * The second argument becomes the total amount and the third the target. dispatchWrite passes
     * progress first, so progress lands in the total amount, as it does for the other write
     * events.
     */
    protected synchronized StatusResult createWriteEvent(String internal_msg, int total_size, int progress, int type) {
        StatusResult event = new StatusResult(internal_msg);
        event.setError((String) null);
        event.setTotalAmount(total_size);
        event.setTargetAmount(progress);
        event.setEventType(type);
        return event;
    }

    // Only tasks above the built-in priorities are reported to the listeners
    protected boolean shouldNotifyRead() {
        boolean shouldNotify = false;
        int priority = currentTask.getPriority();
        // -2147483628 is Integer.MIN_VALUE + 20, so tasks with priority MIN_VALUE, -2147483638 or
        // -2147483637 are filtered out, while a task with priority 0 is reported.
        if (priority > -2147483628) {
            shouldNotify = true;
        }
        return shouldNotify;
    }

    /**
     * Types map to 1 start, 2 progress, 3 complete, 4 failure, 5 resume and 6 cancel; any other
     * type, a missing listener or a built-in task drops the event without error.
     */
    void notifyReadEvent(ActionResult event) {
        if (ObjectUtils.isNull(readListener) || !shouldNotifyRead()) {
            return;
        }
        switch (event.getEventType()) {
            case 1:
                readListener.onStart(event);
                break;
            case 2:
                readListener.onProgress(event);
                break;
            case 3:
                readListener.onComplete(event);
                break;
            case 4:
                readListener.onFailure(event);
                break;
            case 5:
                readListener.onResume(event);
                break;
            case 6:
                readListener.onCancel(event);
                break;
            default:
                break;
        }
    }

    /**
     * Same threshold as shouldNotifyRead, applied to write events.
     */
    protected boolean shouldNotifyWrite() {
        boolean shouldNotify = false;
        int priority = currentTask.getPriority();
        if (priority > -2147483628) {
            shouldNotify = true;
        }
        return shouldNotify;
    }

    /**
     * Same type mapping as notifyReadEvent, sent to the write listener instead.
     */
    void notifyWriteEvent(StatusResult event) {
        if (ObjectUtils.isNull(writeListener) || !shouldNotifyWrite()) {
            return;
        }
        switch (event.getEventType()) {
            case 1:
                writeListener.onStart(event);
                break;
            case 2:
                writeListener.onProgress(event);
                break;
            case 3:
                writeListener.onComplete(event);
                break;
            case 4:
                writeListener.onFailure(event);
                break;
            case 5:
                writeListener.onResume(event);
                break;
            case 6:
                writeListener.onCancel(event);
                break;
            default:
                break;
        }
    }
}
