/*
 * Keeps one CacheBlock per page of a PageRegion and hands out free page slots to new blocks. The
 * constructor wraps each page the region already holds in a CacheBlock that has no setting yet.
 * addBlock rejects a block whose setting size bytes match an existing block's. Otherwise it takes
 * an empty page from the region, stamps it with the lowest free slot number from findEmptyPage,
 * writes the page back and sets the setting's address to that slot times the page size. getBlocks
 * and getBlockList both return the live list, so callers share and can change it.
 */
package com.evvirio.iot.sdk.block;

import com.evvirio.iot.sdk.block.PageRegion.Page;
import com.evvirio.iot.sdk.util.ObjectUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlockManager {
    /**
     * 数据块集合
     */
    private List<CacheBlock> blocks;
    /**
     * 页面区域
     */
    private PageRegion region;
    /**
     * 配置区域
     */
    private BootRegion config;

    public BlockManager(PageRegion faRegion) {
        config = faRegion.getBootRegion();
        region = faRegion;
        // The list must exist before loadBlocks runs, because loadBlocks appends to it.
        blocks = new ArrayList<CacheBlock>();
        loadBlocks(faRegion);
    }



    private void loadBlocks(PageRegion region) {
        List<Page> pages = region.getPages();
        int settingAmount = pages.size();
        // A region with no pages leaves the block list empty.
        if ( 0 == settingAmount ) {
            return;
        }

        for (int i = 0; i < settingAmount; i++) {
            // Blocks built here carry only a page, so isValid stays false for them until a setting
            // is assigned.
            CacheBlock block = new CacheBlock();

            block.setPage(pages.get(i));
            blocks.add(block);
        }
    }

    /**
     * 获取块组信息集合
     */
    public List<CacheBlock> getBlocks() {
        return blocks;
    }

    /**
     * 判断段信息集合中的所有设置是否均有效
     *
     * @return boolean
     */

    public boolean isAllValid() {
        // An empty block list counts as all valid.
        boolean isValid = true;
        for (CacheBlock block : blocks) {
            if (!block.isValid()) {
                isValid = false;
                break;
            }
        }
        return isValid;
    }

    /**
     * 添加段信息到待写入列表
     */
    public boolean addBlock(CacheBlock blockInfo) {
        boolean isSucc = false;
        // containsBlock reads blockInfo's setting, so the block must have a setting before it is
        // added.
        if (containsBlock(blockInfo)) {
            isSucc = false;

        } else {
            Page empty = region.findEmptyPage();
            // findEmptyPage scans only the blocks already in the list, so blockInfo must not be
            // added before this call.
            short pageNumber = findEmptyPage();
            empty.setContent(pageNumber);
            blockInfo.setPage(empty);
            region.writePage(empty);
            // The address is the slot number times the page size; for example, slot 5 with a page
            // size of 4096 gives address 20480.
            blockInfo.getSetting().setAddress(empty.getContent() * empty.getPageSize());
            blocks.add(blockInfo);
            isSucc = true;
        }

        return isSucc;
    }

    /**
     * 替换片段信息
     */
    public void replaceBlock(CacheBlock blockInfo, int position) {
        // A position past the end first appends blockInfo through addBlock.
        if (blocks.size() < position + 1) {
            addBlock(blockInfo);
        }
        CacheBlock oldBlock = blocks.get(position);
        ThSetting2 oldSetInfo = oldBlock.getSetting();
        ThSetting2 newSetInfo = blockInfo.getSetting();
        // The new block takes over the old block's address and page, so no new slot is allocated.
        newSetInfo.setAddress(oldSetInfo.getAddress());
        blockInfo.setPage(oldBlock.getPage());
        blocks.remove(position);
        // The replacement goes to the end of the list, not back to the old position, so the blocks
        // after that position each move down by one.
        blocks.add(blockInfo);
    }


    /**
     * 查找空页
     */
    private short findEmptyPage() {
        // Each index is a slot number, and a value of 0 marks the slot as free; the array holds
        // 1994 slots.
        short[] allPage = new short[1994];
        // 前三页保留
        allPage[0] = -1;
        allPage[1] = 1;
        allPage[2] = 2;
        for (CacheBlock block : blocks) {
            short index = block.getPage().getContent();
            allPage[index] = index;
            if (ObjectUtils.isNull(block.getSetting())) {
                continue;
            }
            short setMaxIndex = block.getSetting().getStartPage();
            short dataBlockMaxIndex = block.getSetting().getEndPage();
            // A setting's pages run from the start page up to, but not including, the end page; a
            // block with page content 3 and setting pages 20 to 25 marks slots 3 and 20 through
            // 24.
            for (short i = setMaxIndex; i < dataBlockMaxIndex; i++) {
                allPage[i] = i;
            }
        }
        // This returns -1 when every slot is taken.
        short pageContent = -1;
        for (short i = 0; i < 1994; i++) {
            if (allPage[i] == 0) {
                pageContent = i;
                break;
            }
        }
        return pageContent;
    }

    /**
     * 获取数据段信息集合
     */
    public List<CacheBlock> getBlockList() {
        return blocks;
    }

    /**
     * 判断数据段信息是否包含在集合中
     */
    public boolean containsBlock(CacheBlock checkBlock) {

        boolean isContain = false;
        // A null block gives false. Blocks match on their setting's size bytes alone, compared
        // with Arrays.equals.
        if (ObjectUtils.isNotNull(checkBlock)) {
            for (CacheBlock block : blocks) {
                // A block without a setting yet has no size to match.
                if (ObjectUtils.isNull(block.getSetting())) {
                    continue;
                }
                byte[] sizeData = block.getSetting().getSize();
                byte[] diskSizeData = checkBlock.getSetting().getSize();
                if (Arrays.equals(sizeData, diskSizeData)) {
                    isContain = true;
                    break;
                }
            }
        }

        return isContain;
    }

    public CacheBlock findBlockByPage(Page page) {
        if (ObjectUtils.isNotNull(page)) {
            for (CacheBlock block : blocks) {
                Page dstPage = block.getPage();
                // This matches on page number, not on page content, and returns null for a null
                // page or when no block matches.
                if (page.getPageNumber() == dstPage.getPageNumber()) {
                    return block;
                }
            }
        }
        return null;
    }


    public static final class DefaultSettings {
        /**
         * 创建新的默认的设置
         */
        public static final ThSetting2 createDefaultSetting() {
            ThSetting2 setting = new ThSetting2("default");
            applyDefaultValues(setting);
            return setting;
        }

        private static void applyDefaultValues(ThSetting2 setting) {
            setting.setMaxValue((short) 90);
            setting.setMinValue((short) 10);
            setting.setLimitLow((short) 30);
            setting.setLimitHigh((short) 10);

            setting.setAlarmLow((short) 10);
            setting.setAlarmHigh((short) 10);

            setting.setWarnLow((short) 10);
            setting.setWarnHigh((short) 10);
            // The default start page of 20 lies above the three reserved slots that findEmptyPage
            // skips.
            setting.setStartPage((short) 20);
            setting.setFlag((short) 0);
            setting.setStatus((short) 1);
        }
    }


    /**
     * 块组信息
     */
    public static class CacheBlock {

        /**
         * 页
         */
        Page page;
        /**
         * 设置信息
         */
        ThSetting2 setting;
        /**
         * 缓存文件
         */
        File cachedFile;
        /**
         * 缓存文件大小
         */
        int size = 0;
        boolean pending = false;
        boolean complete = false;

        public void setPage(Page page) {
            this.page = page;
        }

        public void setSetting(ThSetting2 setting) {
            this.setting = setting;
        }

        public Page getPage() {
            return page;
        }

        public ThSetting2 getSetting() {
            return setting;
        }

        public boolean isValid() {
            return ObjectUtils.isNotNull(page) && ObjectUtils.isNotNull(setting);
        }

        public void setCachedFile(File cachedFile) {
            this.cachedFile = cachedFile;
            // A null file leaves the size as it was. The file length is cast to int.
            if (ObjectUtils.isNotNull(this.cachedFile)) {
                this.size = (int) this.cachedFile.length();
            }

        }

        public int getSize() {
            return size;
        }
    }
}
