/*
 * Drives the task queue that loads a card's memory layout and reads or writes its sensor settings,
 * leaving transport protocols to subclasses. startPreload queues a read of the boot and page
 * areas, and notifyReadEvent routes its events by task id into a shared PayloadBuffer, from which
 * the boot region, then the page region, are parsed; the page region adds a task reading one
 * setting per page. The parsed regions and block manager are shared state that writeSetting relies
 * on, so a preload must finish first. Once every block holds a setting, syncRegions hands the
 * regions to the subclass.
 */
package com.evvirio.iot.sdk.device.task;

import android.content.Context;
import android.support.annotation.NonNull;

import com.evvirio.iot.sdk.block.BlockManager.CacheBlock;
import com.evvirio.iot.sdk.block.BlockManager;
import com.evvirio.iot.sdk.block.BlockManager.DefaultSettings;
import com.evvirio.iot.sdk.block.BootRegion;
import com.evvirio.iot.sdk.block.PageRegion;
import com.evvirio.iot.sdk.block.PageRegion.Page;
import com.evvirio.iot.sdk.block.RegionManager;
import com.evvirio.iot.sdk.block.ThSetting2;
import com.evvirio.iot.sdk.listener.ActionResult;
import com.evvirio.iot.sdk.listener.StatusResult;
import com.evvirio.iot.sdk.protocol.BaseProtocol;
import com.evvirio.iot.sdk.protocol.MemoryReadProtocol;
import com.evvirio.iot.sdk.util.ByteUtils;
import com.evvirio.iot.sdk.util.ObjectUtils;
import com.evvirio.iot.sdk.util.SdkLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

public abstract class CardSyncManager extends TaskManager {

    protected RegionManager regionManager;
    protected BootRegion bootRegion;
    protected PageRegion pageRegion;
    protected BlockManager blockManager;
    protected Context context;
    /**
     * Collects the chunks of the running read between the clearing event and the end events, so
     * each parse sees all bytes received so far.
     */
    PayloadBuffer payloadBuffer = new PayloadBuffer();

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Resetting all four lets the next preload parse the boot region again, since loadBootRegion
     * and loadSettingRegion skip work while a region already exists.
     */
    private synchronized void clearRegions() {
        bootRegion = null;
        pageRegion = null;
        blockManager = null;
        regionManager = null;
    }


    /**
     * Continues an unfinished queued task if there is one, otherwise starts a fresh preload, which
     * throws IOException when the channel is busy.
     */
    public synchronized void startOrResume() throws IOException {
        if (hasActiveTask()) {
            resume();
        } else {
            startPreload();
        }
    }

    /**
     * Looks only at the head of the queue; a missing head, a completed head, or a head with id
     * Integer.MIN_VALUE, the id both subclasses give their card-id task, counts as inactive.
     */
    public boolean hasActiveTask() {
        boolean active = false;
        if (ObjectUtils.isNotNull(this.tasks)) {
            ProtocolTask task = this.tasks.peek();
            if (!ObjectUtils.isNull(task) && !ObjectUtils.isEqual(task.getTaskId(), Integer.MIN_VALUE)) {
                if (!task.isComplete()) {
                    active = true;
                }
            }
        }
        return active;
    }

    private void ensureIdle() throws IOException {
        // Guards calls that rebuild or extend the queue: an IOException with no message means the
        // channel is busy or a task is still running.
        if (!transceiver.isIdle() || hasActiveTask()) {
            throw new IOException();
        }
    }

    /**
     * Queue order matters: the region read (id 10) runs first, then status (id 180), then the
     * default tasks, and only then is the thread started.
     */
    public synchronized void startPreload() throws IOException {
        ensureIdle();
        clearRegions();
        clearTasks();
        addTask(createPreloadTask());

        ProtocolTask statusTask = TaskFactory.createSequencedTask(0,
                createStatusProtocol());
        statusTask.setTaskId(180);
        addTask(statusTask);

        addDefaultTask();
        System.out.println("preload start");
        startTaskThread();
    }

    public synchronized void startReadSettings(List<CacheBlock> thSettingBlocks) {
        // A null or empty list queues nothing and starts no thread; unlike startPreload, this path
        // does not check that the channel is idle.
        if (!ObjectUtils.isNull(thSettingBlocks) && !ObjectUtils.isZero(thSettingBlocks.size())) {
            addTasks(createReadTasks(thSettingBlocks));
            System.out.println("read setting start");
            startTaskThread();
        }
    }

    public synchronized void writeSetting(CacheBlock thSettingBlock) throws IOException {
        System.out.println("write setting");
        if (!ObjectUtils.isNull(thSettingBlock)) {
            // regionManager is read here without a check, so it must already exist from a
            // completed preload.
            ensureIdle();
            // An empty card first gets its boot, default setting and page areas written, queued
            // ahead of the setting write.
            if (regionManager.getBootRegion().isEmptyCard()) {
                addTask(createInitTask());
            }
            // The cached setting region takes this block at index 0 before the write task is
            // built.
            regionManager.getSettingRegion().replaceBlock(thSettingBlock, 0);
            addTask(createWriteTask(thSettingBlock));
            startTaskThread();
        }
    }


    private ProtocolTask createPreloadTask() {
        // The boot area is 1024 bytes at address 0 and the page area 1024 bytes at 2048; the range
        // from 1024 to 2047, where createInitTask writes the default setting, is not read.
        BaseProtocol bootProtocol = createReadProtocol(0, 1024);
        BaseProtocol saProtocol = createReadProtocol(2048, 1024);

        List<BaseProtocol> protocols = new ArrayList<>();
        protocols.add(bootProtocol);
        protocols.add(saProtocol);
        ProtocolTask readTask = new ProtocolTask(0, protocols);
        readTask.setTaskId(10);
        return readTask;
    }

    private List<ProtocolTask> createReadTasks(List<CacheBlock> thSettingBlocks) {
        int settingAmount = thSettingBlocks.size();
        List<ProtocolTask> tasks = new ArrayList<>();
        for (int i = 0; i < settingAmount; i++) {
            CacheBlock block = thSettingBlocks.get(i);
            ProtocolTask task = createReadTask(block);
            tasks.add(task);
        }
        return tasks;
    }

    private ProtocolTask createReadTask(CacheBlock block) {
        ThSetting2 setting = block.getSetting();
        // Reading resumes after the bytes already cached: with data address 8192 and 100 cached
        // bytes, the read starts at 8292.
        int startAddress = setting.getDataAddress() + block.getSize();
        int remaining = setting.getDataLength() - block.getSize();
        SdkLog.debug("getStreamReadTask startAddress=" + startAddress);
        BaseProtocol protocol;

        protocol = createBlockReadProtocol(startAddress);
        // The block becomes the protocol's target so notifyReadEvent can attach it to each event
        // of task 120.
        protocol.setTarget(block);
        ProtocolTask task = TaskFactory.createSequencedTask(0, protocol);
        task.setTaskId(120);
        task.setSettingBlock(block);
        return task;
    }


    public ProtocolTask createInitTask() {
        // Writes the three layout areas at the same addresses the preload reads: boot at 0,
        // default setting at 1024, page region at 2048.
        BaseProtocol bProtocol = createWriteProtocol(0,
                regionManager.getBootRegion().getPayload());
        BaseProtocol defaultSProtocol = createWriteProtocol(1024,
                DefaultSettings.createDefaultSetting().toBytes());
        BaseProtocol saProtocol = createWriteProtocol(2048,
                regionManager.getPageRegion().getBytes());


        List<BaseProtocol> protocols = new ArrayList<>();
        protocols.add(bProtocol);
        protocols.add(defaultSProtocol);
        protocols.add(saProtocol);
        ProtocolTask writeTask = new ProtocolTask(0, protocols);
        writeTask.setTaskId(130);
        return writeTask;
    }

    private ProtocolTask createWriteTask(CacheBlock thSettingBlock) {
        ThSetting2 setting = thSettingBlock.getSetting();
        int startAddress = setting.getAddress();
        // Buffer and page size are forced to 4096, and a negative sample limit becomes 500000,
        // before normalize and serialization.
        setting.setBufferSize(4096);
        setting.setPageSize(4096);
        if (setting.getMaxSamples() < 0) {
            setting.setMaxSamples(500000);
        }
        setting.normalize();

        byte[] settingData = setting.toBytes();
        SdkLog.error("write setting address=" + startAddress + " setting data length=" + settingData.length);
        BaseProtocol settingProtocol = createWriteProtocol(startAddress, settingData);
        settingProtocol.setTarget(thSettingBlock);
        List<BaseProtocol> dataProtocols = new ArrayList<>();
        dataProtocols.add(settingProtocol);
        List<BaseProtocol> pageProtocols = new ArrayList<>();
        // The page writes form a second protocol list: the page's content as a short at the page
        // address, then four 0xFF bytes at the setting's data address.
        Page page = thSettingBlock.getPage();

        BaseProtocol allocateProtocol = createWriteProtocol(page.getAddress(), ByteUtils.shortToBytes(page.getContent()));
        allocateProtocol.setTarget(page);
        pageProtocols.add(allocateProtocol);
        BaseProtocol clearPayloadProtocol = createWriteProtocol(setting.getDataAddress(),
                new byte[]{-1, -1, -1, -1});
        clearPayloadProtocol.setTarget(page);
        pageProtocols.add(clearPayloadProtocol);
        // Both lists go into one task with id 140, the id notifyWriteEvent filters on.
        ProtocolTask writeTask = TaskFactory.createMultiProtocolTask(0,
                dataProtocols,pageProtocols);
        writeTask.setTaskId(140);
        writeTask.setSettingBlock(thSettingBlock);
        return writeTask;
    }


    @Override
    void notifyReadEvent(ActionResult event) {
        // Events pass only while shouldNotifyRead holds: id 120 forwards with the target block, 10
        // and 110 feed the region parsers, 121 forwards with no block, and every other id is
        // dropped.
        if (shouldNotifyRead() && ObjectUtils.isEqual(currentTask.getTaskId(), 120)) {
            event.setSettingBlock((CacheBlock) currentProtocol.getTarget());
            super.notifyReadEvent(event);
        } else if (shouldNotifyRead() && ObjectUtils.isEqual(currentTask.getTaskId(), 10)) {
            onBootEvent(event);
        } else if (shouldNotifyRead() && ObjectUtils.isEqual(currentTask.getTaskId(), 110)) {
            onSettingEvent(event);
        } else if (shouldNotifyRead() && ObjectUtils.isEqual(currentTask.getTaskId(), 121)) {
            event.setSettingBlock((CacheBlock) null);
            super.notifyReadEvent(event);
        }
    }


    private void onBootEvent(ActionResult event) {
        // Type 1 empties the buffer; type 2 appends and retries the boot parse on the whole
        // buffer; types 3, 4 and 6 parse the page region from the buffer and then try to sync.
        switch (event.getEventType()) {
            case 1:
                payloadBuffer.clear();
                break;
            case 2:
                payloadBuffer.append(event.getPayload());
                loadBootRegion(payloadBuffer.getBytes());
                break;
            case 3:
            case 4:
            case 6:
                loadSettingRegion(payloadBuffer.getBytes());
                syncRegions();
                break;
        }
    }

    /**
     * Handles the events of the task that reads the setting pages.
     */
    private void onSettingEvent(ActionResult event) {
        // Same buffer cycle as onBootEvent, but data chunks are parsed as a setting and the end
        // types only try to sync.
        switch (event.getEventType()) {
            case 1:
                payloadBuffer.clear();
                break;
            case 2:
                payloadBuffer.append(event.getPayload());
                handleSettingData(payloadBuffer.getBytes());
                break;
            case 3:
            case 4:
            case 6:
                syncRegions();
                break;
        }
    }


    private void handleSettingData(@NonNull byte[] data) {
        // The current protocol's start address is matched with each block's page byte length, the
        // address createSettingReadTask read from, which links the data to its block.
        List<CacheBlock> blocks = blockManager.getBlocks();
        for (CacheBlock block : blocks) {
            int protocolDataAddr = ((MemoryReadProtocol) currentProtocol).getStartAddr();
            int blockDataAddr = block.getPage().getByteLength();
            if (ObjectUtils.isEqual(protocolDataAddr, blockDataAddr)) {
                // A successful parse marks the protocol invalid; a DataFormatException is
                // swallowed, so the next chunk retries with a longer buffer.
                try {
                    ThSetting2 thSetting = new ThSetting2(((MemoryReadProtocol) currentProtocol).getStartAddr(), data);
                    block.setSetting(thSetting);
                    currentProtocol.setValid(false);
                }catch (DataFormatException e){

                }
            }
        }

    }

    private void syncRegions() {
        // Runs only once a block manager exists and every block is valid, so calls made before all
        // settings arrive do nothing.
        if (ObjectUtils.isNotNull(blockManager) && blockManager.isAllValid()) {
            if (bootRegion.isEmptyCard()) {
                startWriteRegions(regionManager);
            } else {
                startReadRegions(regionManager);
            }
        }
    }

    private void loadBootRegion(@NonNull byte[] data) {
        try {
            // Only the first successful parse is kept; a DataFormatException leaves bootRegion
            // null, so the next appended chunk retries.
            if (!hasBootRegion()) {
                regionManager = new RegionManager();
                bootRegion = regionManager.parseBootRegion(data);
                if (bootRegion.isEmptyCard()) {
                    // For an empty card no settings are read: every protocol of the task is
                    // invalidated, and the page region and block manager are built from the boot
                    // region alone.
                    currentTask.setProtocolsValid(false);

                    // sync regions without loading settings
                    pageRegion = regionManager.createPageRegion(bootRegion);
                    blockManager = regionManager.createSettingRegion(pageRegion);
                    SdkLog.info("Preload loaded empty nths");
                } else {
                    SdkLog.info("Preload loaded BootRegion");
                    currentProtocol.setValid(false);
                }
            }
        }catch (DataFormatException e) {
        }
    }


    private void loadSettingRegion(@NonNull byte[] data) {
        // Needs a parsed boot region and acts once per preload; a null buffer or a parse failure
        // leaves pageRegion null.
        if (hasBootRegion() && !hasPageRegion()) {
            if (ObjectUtils.isNotNull(data)) {
                try {
                    pageRegion = regionManager.parsePageRegion(bootRegion, data);
                    SdkLog.info("Preload loaded SettingAllRegion");
                    // A page list with no entries gives no task, but the block manager is still
                    // created from the page region.
                    ProtocolTask thsTask = createSettingReadTask(pageRegion);
                    if (ObjectUtils.isNotNull(thsTask)) {
                        // add task load THSettingRegion
                        addTask(thsTask);
                    }
                    blockManager = regionManager.createSettingRegion(pageRegion);
                    SdkLog.info("Preload loaded THSettingRegion");
                    currentProtocol.setValid(false);
                }catch (DataFormatException dfe){

                }
            }
        }
    }


    private ProtocolTask createSettingReadTask(@NonNull PageRegion saRegion) {
        ProtocolTask task;
        List<Page> pages = saRegion.getPages();
        List<BaseProtocol> settingProtocols = new ArrayList<>();
        if (!ObjectUtils.isNull(pages) && !ObjectUtils.isZero(pages.size())) {
            for (Page page : pages) {
                System.out.println("page" + (int) page.getContent() + "getPageDataAddr" + page.getByteLength());

                // Each page gets one read of the boot region's block size, starting at its page
                // byte length.
                BaseProtocol protocol = createReadProtocol(page.getByteLength(), bootRegion.getBlockSize());
                settingProtocols.add(protocol);
            }
            task = new ProtocolTask(0, settingProtocols);
            task.setTaskId(110);
        } else {
            task = null;
        }
        return task;
    }

    private boolean hasBootRegion() {
        return ObjectUtils.isNotNull(bootRegion);
    }

    private boolean hasPageRegion() {
        return ObjectUtils.isNotNull(pageRegion);
    }


    @Override
    void notifyWriteEvent(StatusResult event) {

        // Only status events of a setting write (140) while its payload protocol, the setting
        // itself, runs are forwarded. A type 1 event passes only while progress is 0.
        if (shouldNotifyRead() && !currentTask.isUsingSysProtocol()
                && ObjectUtils.isEqual(currentTask.getTaskId(), 140)) {
            switch (event.getEventType()) {
                case 1:
                    if (currentTask.getProgress() != 0) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            // The written block is the setting protocol's target and is attached so listeners can
            // tell which setting the status concerns.
            event.setSettingBlock((CacheBlock) currentProtocol.getTarget());
            super.notifyWriteEvent(event);
        }
    }


    /**
     * Subclasses map these factories onto their transport's protocol classes; the plain read and
     * write variants fix the piece length.
     */
    protected abstract BaseProtocol createBlockReadProtocol(int startAddr);

    protected abstract BaseProtocol createReadProtocol(int startAddr, int length);

    protected abstract BaseProtocol createMemoryReadProtocol(int startAddr, int length, int pieceLength);

    protected abstract BaseProtocol createWriteProtocol(int startAddr, byte[] data);

    protected abstract BaseProtocol createPieceWriteProtocol(int startAddr, byte[] data, int pieceLength);


    protected abstract void startWriteRegions(RegionManager regions);

    protected abstract void startReadRegions(RegionManager regions);

    protected abstract BaseProtocol createStateProtocol();

    protected abstract BaseProtocol createControlProtocol();

    protected abstract BaseProtocol createStatusProtocol();

    protected abstract BaseProtocol createTimeSyncProtocol();


    /**
     * Growable byte array: each append copies the old and new bytes into a fresh array, so 250
     * then 250 bytes give 500 in order; getBytes returns null before any append and after clear.
     */
    static class PayloadBuffer {
        byte[] payload;

        void append(byte[] data) {
            int oldPayloadLength = 0;
            if (payload == null) {
                payload = new byte[data.length];
                System.arraycopy(data, 0, payload, oldPayloadLength, data.length);
            } else {
                oldPayloadLength = payload.length;
                byte[] tempPayload = new byte[data.length + oldPayloadLength];
                System.arraycopy(payload, 0, tempPayload, 0, payload.length);
                System.arraycopy(data, 0, tempPayload, oldPayloadLength, data.length);
                payload = tempPayload;
            }
        }

        byte[] getBytes() {
            return payload;
        }

        void clear() {
            payload = null;
        }
    }
}
