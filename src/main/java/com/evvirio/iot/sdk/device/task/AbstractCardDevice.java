/*
 * Connects card-reader callbacks to the device and to application listeners. Attach, loss and
 * response callbacks track a pending card and a current card. Region reads build a new CardImpl
 * and send change events through the device. A timer sends a delayed change event after the reader
 * is lost, unless a later response or attach cancels it. load and start first check the device
 * mode, then queue setting reads or one setting write. ReadForwarder and WriteForwarder pass the
 * progress of those transfers to the caller's listeners, and read data also goes into per-card
 * cache files. Status operations queue one sequenced protocol task with a fixed id, and
 * notifyReadEvent maps that id back to a DeviceStatus for the manage listener. setDevice must run
 * before any callback, and a region read must have built pendingCard before load or start.
 */
package com.evvirio.iot.sdk.device.task;

import android.net.Uri;

import com.evvirio.iot.sdk.block.BlockManager;
import com.evvirio.iot.sdk.block.BlockManager.CacheBlock;
import com.evvirio.iot.sdk.block.RegionManager;
import com.evvirio.iot.sdk.block.ThSetting2;
import com.evvirio.iot.sdk.card.AbstractDevice;
import com.evvirio.iot.sdk.card.CardCache;
import com.evvirio.iot.sdk.card.CardImpl;
import com.evvirio.iot.sdk.card.CardManagerImpl;
import com.evvirio.iot.sdk.card.FirmwareInfoAdapter;
import com.evvirio.iot.sdk.command.CardChangeEvent;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.CardTransferEvent;
import com.evvirio.iot.sdk.command.CardTransferListener;
import com.evvirio.iot.sdk.command.Cid;
import com.evvirio.iot.sdk.command.DataTransfer;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.DeviceHub;
import com.evvirio.iot.sdk.command.DeviceStatus;
import com.evvirio.iot.sdk.command.DeviceStatusListener;
import com.evvirio.iot.sdk.command.FirmwareInfo;
import com.evvirio.iot.sdk.command.OperationException;
import com.evvirio.iot.sdk.command.UnsupportedCardException;
import com.evvirio.iot.sdk.command.SettingLoader;
import com.evvirio.iot.sdk.command.SettingTransferEvent;
import com.evvirio.iot.sdk.command.SettingTransferListener;
import com.evvirio.iot.sdk.command.StatusReader;
import com.evvirio.iot.sdk.listener.ActionListener;
import com.evvirio.iot.sdk.listener.ActionResult;
import com.evvirio.iot.sdk.listener.StatusListener;
import com.evvirio.iot.sdk.listener.StatusResult;
import com.evvirio.iot.sdk.protocol.FirmwareVersionProtocol;
import com.evvirio.iot.sdk.protocol.StateProtocol;
import com.evvirio.iot.sdk.protocol.StatusProtocol;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.evvirio.iot.sdk.util.SdkLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractCardDevice extends CardSyncManager implements SettingLoader, DataTransfer, StatusReader {
    private Cid attachedCardIdentifier;
    /**
     * Cid from the most recent handleResponse. It is given to every CardImpl built by the region
     * handlers, compared with the locked card, and used as the key for cached status.
     */
    private Cid lastCardIdentifier;
    private CardTransferListener transferListener;
    private SettingTransferListener settingListener;
    private DeviceStatusListener manageListener;
    /**
     * Both forwarders are registered in the constructor, so every read and write callback from the
     * superclass passes through them.
     */
    private ReadForwarder readForwarder = new ReadForwarder();
    private WriteForwarder writeForwarder = new WriteForwarder();
    private AbstractDevice device;
    private boolean attached = false;
    private Uri uri;
    private FirmwareInfo firmwareInfo;
    /**
     * The card built most recently by a region handler. load, start and both result builders all
     * dereference it.
     */
    private CardImpl pendingCard;
    /**
     * The card last reported as current. The region handlers set it to pendingCard, and so does
     * onReaderLost.
     */
    private CardImpl currentCard;
    /**
     * Replaced on each reader loss, because a TimerTask can only be scheduled once. handleCommand
     * and handleResponse cancel it.
     */
    private CardChangeTask cardChangeTask;
    /**
     * A single Timer runs every delayed change task on its own background thread, not on the
     * thread that called onReaderLost.
     */
    private Timer timer;

    /**
     * The first CardChangeTask is never scheduled, so a cancel before the first loss does nothing.
     */
    public AbstractCardDevice() {
        super();
        setOnReadListener(readForwarder);
        setOnWriteListener(writeForwarder);
        cardChangeTask = new CardChangeTask();
        timer = new Timer();
    }

    public void setAttached(boolean attached) {
        this.attached = attached;
    }


    @Override
    public void handleCommand(Cid cardIdentifier) {
        // notify the application of this event
        setAttached(true);
        // Both card arguments are currentCard, because attaching builds no new card.
        CardChangeEvent event = device.obtainEvent(currentCard, currentCard, 4, "Card Attach");
        device.dispatchEvent(event);
        attachedCardIdentifier = cardIdentifier;
        // Only the pending change is called off; the timer stays usable for the next loss.
        cardChangeTask.cancel();
    }

    @Override
    public void onReaderLost() {
        setAttached(false);
        // currentCard is set to pendingCard before the event is built, so event type 5 carries the
        // same card in both positions.
        currentCard = pendingCard;
        CardChangeEvent event = device.obtainEvent(pendingCard, currentCard, 5, "Card Unattached");
        device.dispatchEvent(event);
        if (ObjectUtils.isNotNull(device)) {
            long timeout = device.getLockTimeoutValue();
            // A timeout of zero or less schedules nothing, so no type 3 event follows the loss.
            if (timeout > 0) {
                // A task runs once, so each loss schedules a new one.
                cardChangeTask = new CardChangeTask();
                // The delay is in milliseconds. For example, a timeout of 3000 sends the type 3
                // event 3 s later, unless handleResponse or handleCommand cancels it first.
                timer.schedule(cardChangeTask, timeout);
            }
        }
    }


    @Override
    protected void onUriReceived(Uri uri) {
        // The stored uri is passed to every CardImpl built later in startWriteRegions and
        // startReadRegions.
        super.onUriReceived(uri);
        this.uri = uri;
    }


    @Override
    protected void onFirmwareInfoReceived(FirmwareVersionProtocol.FirmwareInfo info) {
        super.onFirmwareInfoReceived(info);
        // Every CardImpl built later receives this adapter. Cards built before any firmware info
        // arrives get the field's null value.
        firmwareInfo = new FirmwareInfoAdapter(info);


    }

    /**
     * The cid stored here is also what startReadRegions compares with the locked card's CID.
     */
    @Override
    protected void handleResponse(Cid cardIdentifier) {
        // set last of card
        lastCardIdentifier = cardIdentifier;
        cardChangeTask.cancel();
    }

    /**
     * Both branches build pendingCard the same way and differ only in event type. Type 1 is sent
     * when no card is locked, and type 2 when any card is locked. The event is dispatched before
     * currentCard is replaced, so it names the old card as the previous one.
     */
    @Override
    protected void startWriteRegions(RegionManager fileSystem) {
        DeviceCard lockCard = device.getLockedCard();
        if (ObjectUtils.isNull(lockCard)) {
            pendingCard = new CardImpl(fileSystem, lastCardIdentifier, uri);
            pendingCard.setFirmwareInfo(firmwareInfo);
            pendingCard.setContext(context);


            CardChangeEvent event = device.obtainEvent(pendingCard, currentCard, 1, "Card Changed");
            device.dispatchEvent(event);
            currentCard = pendingCard;
        } else {
            pendingCard = new CardImpl(fileSystem, lastCardIdentifier, uri);
            pendingCard.setFirmwareInfo(firmwareInfo);
            pendingCard.setContext(context);
            CardChangeEvent event = device.obtainEvent(pendingCard, currentCard, 2, "Card not applicable");
            device.dispatchEvent(event);
            currentCard = pendingCard;
        }
    }


    @Override
    protected void startReadRegions(RegionManager fileSystem) {
        // There are three outcomes. With no locked card, a change event is sent. A locked card
        // whose CID bytes equal lastCardIdentifier.toBytes() is compared region by region: it is
        // reported as changed, or, if identical, the saved lock task resumes. Any other locked
        // card gives type 2.
        DeviceCard lockCard = device.getLockedCard();
        if (ObjectUtils.isNull(lockCard)) {
            pendingCard = new CardImpl(fileSystem, lastCardIdentifier, uri);
            pendingCard.setFirmwareInfo(firmwareInfo);
            pendingCard.setContext(context);


            // The event is obtained before currentCard is replaced, so it still names the old card
            // as previous even though the dispatch comes afterwards.
            CardChangeEvent event = device.obtainEvent(pendingCard, currentCard, 1, "Card Change");
            currentCard = pendingCard;
            device.dispatchEvent(event);
        } else if (Arrays.equals(lockCard.getCID().toBytes(), lastCardIdentifier.toBytes())) {
            //比較配置塊是否一致若不一致就更新caerd信息
            if (isCardChanged((CardImpl) lockCard, fileSystem)) {
                pendingCard = new CardImpl(fileSystem, lastCardIdentifier, uri);
                pendingCard.setFirmwareInfo(firmwareInfo);
                pendingCard.setContext(context);

                CardChangeEvent event = device.obtainEvent(pendingCard, currentCard, 1, "Card Change");
                currentCard = pendingCard;
                device.dispatchEvent(event);
            } else {
                // If the locked card's regions are unchanged, no event is sent. The sorted saved
                // tasks replace the inherited task list and the queue resumes. If there are no
                // saved tasks, nothing happens.
                if (ObjectUtils.isNotNull(getSortedTasks())) {
                    SdkLog.info("Lock card task resume");
                    tasks = getSortedTasks();
                    resume();
                }
            }
        } else {
            pendingCard = new CardImpl(fileSystem, lastCardIdentifier, uri);
            pendingCard.setFirmwareInfo(firmwareInfo);
            pendingCard.setContext(context);
            CardChangeEvent event = device.obtainEvent(pendingCard, currentCard, 2, "Card not applicable");
            device.dispatchEvent(event);
            currentCard = pendingCard;
        }
    }

    /**
     * Returns false only when the boot regions match, the page regions match, the block counts
     * match and every source block has a destination block on the same page with equal setting
     * bytes. For example, two blocks on each side where the second blocks' settings differ returns
     * true. A null srcCard also counts as changed.
     */
    private boolean isCardChanged(CardImpl srcCard, RegionManager dstRegion) {

        if (srcCard != null) {
            RegionManager srcRegion = srcCard.getNths();
            boolean isUniformBootRegion = Arrays.equals(srcRegion.getBootRegion().getBytes(), dstRegion.getBootRegion().getBytes());
            if (isUniformBootRegion) {
                boolean isUniformSARegion = Arrays.equals(srcRegion.getPageRegion().getBytes(), dstRegion.getPageRegion().getBytes());
                if (isUniformSARegion) {
                    List<CacheBlock> srcBlocks = srcRegion.getSettingRegion().getBlockList();
                    List<CacheBlock> dstBlocks = dstRegion.getSettingRegion().getBlockList();
                    BlockManager dstBlockManager = dstRegion.getSettingRegion();
                    // Destination blocks are looked up by page, so the order of the blocks does
                    // not matter. Only equal counts plus a page-by-page match count as unchanged.
                    if (srcBlocks.size() == dstBlocks.size()) {
                        for (CacheBlock srcBlock : srcBlocks) {
                            CacheBlock dstBlock = dstBlockManager.findBlockByPage(srcBlock.getPage());
                            if (ObjectUtils.isNull(dstBlock) || !Arrays.equals(srcBlock.getSetting().toBytes(), dstBlock.getSetting().toBytes())) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            }
        }

        // Reached on a null srcCard, a different boot region, a different page region or a
        // different block count.
        return true;
    }

    /**
     * Must be called before any reader callback or public operation, because they all dereference
     * device without a check.
     */
    public void setDevice(AbstractDevice deviceImp) {
        this.device = deviceImp;
        SdkLog.error("wifi device set device==null " + (deviceImp == null));

    }


    /**
     * Requires device version 21, otherwise an OperationException is thrown before anything is
     * queued. Each setting must be a CacheBlock, or the cast throws ClassCastException partway
     * through the loop.
     */
    @Override
    public void load(List<CardSetting> cardSettingList, SettingTransferListener listener) throws OperationException {
        if (ObjectUtils.isNotEqual(device.getVersion(), 21)) {
            throw new OperationException("cur mode=" + device.getVersion() + " Device.MODE_READ_ONLY=21");
        }
        DeviceHub.getManager().addCard(pendingCard);
        // prior to read on card, we should prepare some necessary data for this card ,etc. directory to store the data
        List<CacheBlock> blockList = new ArrayList<>();
        for (CardSetting setting : cardSettingList) {
            CacheBlock block = (CacheBlock) setting;
            // The cache path uses the loaded card's id. On IOException the trace is printed and the
            // block is still queued without a cached file.
            localizeBlock(block);
            blockList.add(block);

        }
        // The listener is stored before the reads start, because ReadForwarder dereferences
        // settingListener on its first callback.
        setReadListener(listener);
        startReadSettings(blockList);
    }


    /**
     * The cached file path is built from pendingCard's id and the setting's file name. The
     * CardCache is taken from the manager's context, not from the inherited context.
     */
    private void localizeBlock(CacheBlock block) {
        ThSetting2 setting = block.getSetting();
        CardManagerImpl cardManagerImp = (CardManagerImpl) DeviceHub.getManager();
        CardCache local = CardCache.getInstance(cardManagerImp.getContext());

        try {
            File cachedFile = local.getCardFile(pendingCard.getId(), setting.getFileName());
            block.setCachedFile(cachedFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setReadListener(SettingTransferListener listener) {
        this.settingListener = listener;
    }

    /**
     * Requires device version 22. The setting must be a CacheBlock. An IOException from
     * writeSetting is only printed, so the caller gets no error for it.
     */
    @Override
    public void start(CardSetting setting, CardTransferListener listener) throws OperationException, UnsupportedCardException {
        if (ObjectUtils.isNotEqual(device.getVersion(), 22)) {
            throw new OperationException("cur mode=" + device.getVersion() + " Device.MODE_READ_ONLY=22");
        }
        // Only a card whose URI string equals this fixed address is written to. A null or
        // different URI throws UnsupportedCardException before the write listener is replaced.
        Uri cardUri = pendingCard.getUri();
        if (cardUri == null || !cardUri.toString().equals("http://nfc.labelvendor.example/app/temprecordlabel")) {
            throw new UnsupportedCardException();
        }
        setWriteListener(listener);
        try {
            writeSetting((CacheBlock) setting);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {
        // currently ,we using just cancel all task
       pause();
    }

    public void setWriteListener(CardTransferListener listener) {
        this.transferListener = listener;
    }


    /**
     * Each status method checks the device version against its own mode, replaces manageListener,
     * queues one task and starts the task thread. The task's priority is 0 plus the factory's
     * running counter. The fixed task id is what notifyReadEvent later uses to choose the status
     * type. Here id 160 leads to event type 1, delivered to onEvent. A second call replaces the
     * listener for tasks already queued.
     */
    public void startBootManage(DeviceStatusListener listener) throws OperationException, UnsupportedCardException {
        if (ObjectUtils.isNotEqual(device.getVersion(), 4097)) {
            throw new OperationException("cur mode=" + device.getVersion() + " Device.MODE_STATUS_MANAGE_BOOT=4097");
        }
        manageListener = listener;
        ProtocolTask task = TaskFactory.createSequencedTask(0,
                createStateProtocol());
        task.setTaskId(160);
        addTask(task);
        startTaskThread();
    }

    /**
     * Id 170 leads notifyReadEvent to send event type 2, which goes to onResult.
     */
    public void startStopManage(DeviceStatusListener listener) throws OperationException, UnsupportedCardException {
        if (ObjectUtils.isNotEqual(device.getVersion(), 4098)) {
            throw new OperationException("cur mode=" + device.getVersion() + " Device.MODE_STATUS_MANAGE_STOP=4098");
        }
        manageListener = listener;
        ProtocolTask task = TaskFactory.createSequencedTask(0,
                createControlProtocol());
        task.setTaskId(170);
        addTask(task);
        startTaskThread();
    }


    /**
     * Id 180 leads to event type 3, sent to onPower with the voltage. The raw status is also
     * cached.
     */
    public void startLoadStatusManage(DeviceStatusListener listener) throws OperationException, UnsupportedCardException {
        if (ObjectUtils.isNotEqual(device.getVersion(), 4100)) {
            throw new OperationException("cur mode=" + device.getVersion() + " Device.MODE_STATUS_MANAGE_LOAD_STATUS=4100");
        }
        manageListener = listener;
        ProtocolTask task = TaskFactory.createSequencedTask(0,
                createStatusProtocol());
        task.setTaskId(180);
        addTask(task);
        startTaskThread();
    }

    /**
     * Id 190 leads to event type 4, which dispatchLabelStatus routes to onBoot.
     */
    public void startTimeSyncManage(DeviceStatusListener listener) throws OperationException, UnsupportedCardException {
        if (ObjectUtils.isNotEqual(device.getVersion(), 4104)) {
            throw new OperationException("cur mode=" + device.getVersion() + " Device.MODE_STATUS_MANAGE_TIME_SYNC=4104");
        }
        manageListener = listener;
        ProtocolTask task = TaskFactory.createSequencedTask(0,
                createTimeSyncProtocol());
        task.setTaskId(190);
        addTask(task);
        startTaskThread();
    }

    /**
     * A mode with no case falls to default and returns without an exception. Each case method
     * checks again that the device version equals the mode.
     */
    @Override
    public void start(int mode, DeviceStatusListener listener) throws OperationException, UnsupportedCardException {
        SdkLog.info("Mode=" + mode);
        switch (mode) {
            case 4097:
                startBootManage(listener);
                break;
            case 4098:
                startStopManage(listener);
                break;
            case 4100:
                startLoadStatusManage(listener);
                break;

            case 4104:
                startTimeSyncManage(listener);
                break;
            default:

                break;
        }


    }


    @Override
    void notifyReadEvent(ActionResult event) {
        super.notifyReadEvent(event);

        // Only read events of type 3 or 6 produce a status, and only while shouldNotifyRead allows
        // it. The inherited currentTask id chooses which status is built.
        if (shouldNotifyRead()) {
            int eventType = event.getEventType();
            if (eventType == 3 || eventType == 6) {
                int identifier = currentTask.getTaskId();
                if (ObjectUtils.isEqual(identifier, 160)) {
                    DeviceStatus labelStatusEvent = new DeviceStatus();
                    labelStatusEvent.setEventType(1);
                    labelStatusEvent.setSucceed(!event.hasError());
                    // The cast assumes task 160's current protocol is the StateProtocol queued by
                    // startBootManage.
                    boolean isBooted = ((StateProtocol) currentProtocol).isFinished();
                    labelStatusEvent.setBooted(isBooted);
                    dispatchLabelStatus(labelStatusEvent);
                } else if (ObjectUtils.isEqual(identifier, 170)) {
                    DeviceStatus labelStatusEvent = new DeviceStatus();
                    labelStatusEvent.setEventType(2);
                    labelStatusEvent.setSucceed(!event.hasError());
                    dispatchLabelStatus(labelStatusEvent);

                } else if (ObjectUtils.isEqual(identifier, 180)) {
                    DeviceStatus labelStatusEvent = new DeviceStatus();
                    labelStatusEvent.setEventType(3);
                    labelStatusEvent.setSucceed(!event.hasError());
                    StatusProtocol.StatusInfo labelStatus = ((StatusProtocol) currentProtocol).getStatus();
                    // A missing status reports a power of 0.0f but is still dispatched.
                    labelStatusEvent.setRawPower(ObjectUtils.isNotNull(labelStatus) ? labelStatus.getVoltage() : 0.0f);
                    dispatchLabelStatus(labelStatusEvent);
                    // The raw bytes are cached under lastCardIdentifier. A missing status or
                    // missing raw data is only logged.
                    if (ObjectUtils.isNotNull(labelStatus) && ObjectUtils.isNotNull(labelStatus.getRaw())) {
                        CardCache local = CardCache.getInstance(context);
                        local.cacheCardStatus(lastCardIdentifier, labelStatus.getRaw());
                    } else {
                        SdkLog.error("null pointer=" + (labelStatus == null ? "labelStatus" : "other"));
                    }
                } else if (ObjectUtils.isEqual(identifier, 190)) {
                    DeviceStatus labelStatusEvent = new DeviceStatus();
                    labelStatusEvent.setEventType(4);
                    labelStatusEvent.setSucceed(!event.hasError());
                    dispatchLabelStatus(labelStatusEvent);
                }

            }
        }
    }

    /**
     * A null listener drops the event. Type 1 goes to onEvent, 2 to onResult, 3 to onPower and 4
     * to onBoot, and any other type is dropped.
     */
    protected void dispatchLabelStatus(DeviceStatus event) {
        if (!ObjectUtils.isNull(manageListener)) {
            switch (event.getEventType()) {
                case 1:
                    manageListener.onEvent(event);
                    break;
                case 2:
                    manageListener.onResult(event);
                    break;

                case 3:
                    manageListener.onPower(event);
                    break;
                case 4:
                    manageListener.onBoot(event);
                    break;
                default:
                    break;

            }
        }

    }


    /**
     * Forwards each read callback to settingListener; complete goes to onFinish, failure to
     * onPause, and each data piece is appended to the setting's cache file.
     * settingListener must be set through load before any read runs.
     */
    private class ReadForwarder implements ActionListener {
        private boolean readFinished;

        private void setReadFinished(boolean readFinished) {
            this.readFinished = readFinished;
        }

        @Override
        public void onStart(ActionResult event) {
            settingListener.onStart(buildReadResult(event));
            setReadFinished(false);
        }

        @Override
        public void onProgress(ActionResult event) {
            settingListener.onProgress(buildReadResult(event));
            // Uses the inherited context, while localizeBlock uses the manager's context.
            CardCache local = CardCache.getInstance(context);
            CacheBlock block = event.getSettingBlock();
            ThSetting2 thSetting = block.getSetting();
            String fileName = thSetting.getFileName();
            SdkLog.debug("onReadProgress localize temperature humidity data  file name=" + fileName);
            // A non-null payload delivered through onProgress is written to the setting's file
            // under pendingCard's id. An IOException is only printed.
            if (ObjectUtils.isNotNull(event.getPayload())) {
                try {
                  File file = local.getCardFile(pendingCard.getId(),fileName);
                    local.writeFile(file, event.getPayload(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onComplete(ActionResult event) {
            settingListener.onFinish(buildReadResult(event));
            setReadFinished(true);
        }

        @Override
        public void onFailure(ActionResult event) {
            settingListener.onPause(buildReadResult(event));
        }

        @Override
        public void onResume(ActionResult event) {
            settingListener.onResume(buildReadResult(event));
        }

        @Override
        public void onCancel(ActionResult event) {
            settingListener.onCancel(buildReadResult(event));
        }
    }

    /**
     * Forwards write callbacks to transferListener; complete goes to onFinish, failure to onPause.
     * transferListener must be set through start first.
     */
    private class WriteForwarder implements StatusListener {
        private boolean writing;

        private void setWriting(boolean onWrite) {
            this.writing = onWrite;
        }


        @Override
        public void onStart(StatusResult event) {
            transferListener.onStart(buildStatusResult(event));
            setWriting(false);
        }

        @Override
        public void onProgress(StatusResult event) {
            transferListener.onProgress(buildStatusResult(event));
        }

        @Override
        public void onComplete(StatusResult event) {
            transferListener.onFinish(buildStatusResult(event));
            setWriting(true);
        }

        @Override
        public void onFailure(StatusResult event) {
            transferListener.onPause(buildStatusResult(event));

        }

        @Override
        public void onResume(StatusResult event) {
            transferListener.onResume(buildStatusResult(event));
        }

        @Override
        public void onCancel(StatusResult event) {
            transferListener.onCancel(buildStatusResult(event));

        }
    }


    /**
     * The amount is the payload length, or 0 for a null payload. For example, a 128-byte piece
     * gives an amount of 128. The file name comes from the setting's tag, not from the ThSetting2
     * file name.
     */
    private SettingTransferEvent buildReadResult(ActionResult event) {

        CardSetting cardSetting = (CardSetting) event.getSettingBlock();
        SettingTransferEvent readEvent = new SettingTransferEvent(cardSetting);
        readEvent.setCard(pendingCard);
        readEvent.setAmount(event.getPayload() == null ? 0 : event.getPayload().length);
        readEvent.setData(event.getPayload());
        readEvent.setTargetAmount(event.getTargetAmount());
        readEvent.setTotalAmount(event.getTotalAmount());
        readEvent.setErrorMessage(event.getError());
        readEvent.setFileName(cardSetting.getTag());
        return readEvent;
    }


    /**
     * Write events carry no data, and the amount is always 0. Only the target and total amounts
     * show progress.
     */
    private CardTransferEvent buildStatusResult(StatusResult event) {

        CardSetting cardSetting = (CardSetting) event.getSettingBlock();
        CardTransferEvent readEvent = new CardTransferEvent(pendingCard);
        readEvent.setCard(pendingCard);
        readEvent.setAmount(0);
        readEvent.setTargetAmount(event.getTargetAmount());
        readEvent.setTotalAmount(event.getTotalAmount());
        readEvent.setErrorMessage(event.getError());
        readEvent.setFileName(cardSetting.getTag());
        return readEvent;
    }

    /**
     * Runs on the Timer thread. It sends type 3 with pendingCard and currentCard, which
     * onReaderLost has made the same card unless a region handler ran since.
     */
    private class CardChangeTask extends TimerTask {
        @Override
        public void run() {
            CardChangeEvent event = device.obtainEvent(pendingCard, currentCard, 3, "Card Change");
            device.dispatchEvent(event);
        }
    }
}
