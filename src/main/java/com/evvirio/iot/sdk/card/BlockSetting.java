/*
 * Wraps one cached settings block as a CardSetting, turning the raw short fields of its ThSetting2
 * into temperatures, humidities and times using the card's boot region minimums and accuracies.
 * Sample data is reached through a TemperatureFile built over this object and through the per-card
 * cache file named by the setting. The nested SettingBuilder converts the other way, turning
 * caller values into raw shorts on a new setting, and build hands back that same object.
 */
package com.evvirio.iot.sdk.card;

import com.evvirio.iot.sdk.block.BlockManager.CacheBlock;
import com.evvirio.iot.sdk.block.BootRegion;
import com.evvirio.iot.sdk.block.ThSetting2;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.SensorData;
import com.evvirio.iot.sdk.util.FloatUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * 感温片设置及数据
 */

public class BlockSetting extends CacheBlock implements CardSetting {

    final CardImpl card;
    /**
     * Boot region that supplies the minimum and accuracy used by every decode and encode here.
     */
    final BootRegion region;

    final SensorData tracker;

    public BlockSetting(CardImpl card, String order) {
        this.card = card;
        this.region = card.getNths().getBootRegion();
        // A fresh setting is built from the order string; this constructor is used when composing
        // a new setting.
        ThSetting2 setting = new ThSetting2(order);
        this.setSetting(setting);
        this.tracker = new TemperatureFile(this);
    }

    public BlockSetting(CardImpl card, CacheBlock block) {
        this.card = card;
        this.region = card.getNths().getBootRegion();
        // Takes the page and setting directly from a block already loaded from the card.
        super.setPage(block.getPage());
        super.setSetting(block.getSetting());
        this.tracker = new TemperatureFile(this);
    }

    /**
     * Looks the file up in the card's cache by card id and the setting's file name; when that
     * lookup throws IOException it prints the stack trace and returns null.
     */
    File getCacheFile() {
        File cacheFile = null;
        try {
            CardCache cache = CardCache.getInstance(card.getContext());
            String fileName = getSetting().getFileName();
            cacheFile = cache.getCardFile(card.getId(), fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cacheFile;
    }

    @Override
    public String getName() {
        return this.getSetting().getName();
    }

    @Override
    public int getCode() {
        return this.getSetting().getDataLength();
    }

    @Override
    public Date getCreatedDate() {
        return this.getSetting().getCreatedDate();
    }

    @Override
    public File getFile() {
        return getCacheFile();
    }

    @Override
    public SensorData getSensorData() {
        return tracker;
    }

    @Override
    public DeviceCard getCard() {
        return card;
    }

    @Override
    public String getTag() {
        return this.getSetting().getName();
    }

    @Override
    public short getSampleInterval() {
        return this.getSetting().getSampleMinutes();
    }

    @Override
    public Date getStartTime() {
        return this.getSetting().getStartDate();
    }

    @Override
    public Date getEndTime() {
        Date startDate = this.getSetting().getStartDate();
        long time = startDate.getTime();
        int stride = getSetting().getFileAttribute().hasHumidity() ? 4 : 4;
        // The sample count is the file length divided by the stride, and the last sample lies
        // count - 1 intervals after the start. For example, 400 bytes at 4 bytes each give 100
        // samples, and at a 5 minute interval that is 99 * 5 * 60000 = 29,700,000 ms. An empty
        // file gives -1 intervals, one interval before the start.
        long end = ((int) (getFile().length() / stride) - 1L) * getSampleInterval() * 60L * 1000L;
        time += end;
        return new Date(time);
    }

    @Override
    public short getCount() {
        // The count reported is the setting's delay field, the same field SettingBuilder.setCount
        // writes.
        return this.getSetting().getDelay();
    }

    @Override
    public float getLowLimit() {
        short stored = this.getSetting().getLimitLow();
        // The stored value is an offset from the region minimum, scaled by accuracy. For example,
        // minimum -80, stored 130 and accuracy 0.5 give (-80 + 130) * 0.5 = 25.0.
        float temp = (this.region.getMinTemp() + stored) * this.region.getTempAccuracy();
        return FloatUtils.round(temp);
    }

    /**
     * 获取上限报警值。
     */
    @Override
    public float getHighLimit() {
        short stored = this.getSetting().getLimitHigh();
        // Decoded exactly as in getLowLimit, only from the high limit field.
        float temp = (this.region.getMinTemp() + stored) * this.region.getTempAccuracy();
        return FloatUtils.round(temp);
    }

    /**
     * 获取下限报警值。
     */
    @Override
    public float getLowAlarm() {
        short stored = this.getSetting().getAlarmLow();
        // Humidity uses the same decoding with its own minimum and accuracy, then roundToInt gives
        // a whole value. For example, minimum 0, stored 90 and accuracy 0.5 give 45.
        float value = (this.region.getMinHumidity() + stored) * this.region.getHumidityAccuracy();
        return FloatUtils.roundToInt(value);
    }

    @Override
    public float getHighAlarm() {
        short stored = this.getSetting().getAlarmHigh();
        // Same humidity decoding as getLowAlarm, read from the high alarm field.
        float value = (this.region.getMinHumidity() + stored) * this.region.getHumidityAccuracy();
        return FloatUtils.roundToInt(value);
    }

    @Override
    public SettingType getSensorType() {
        ThSetting2.FileAttribute attr = this.getSetting().getFileAttribute();
        boolean humidityEnabled = attr.hasHumidity();
        boolean tempEnabled = attr.hasTemperature();
        // Both flags must be set for TEMP_HUMIDITY; a humidity-only or empty attribute still
        // reports TEMP.
        return (humidityEnabled && tempEnabled) ? SettingType.TEMP_HUMIDITY : SettingType.TEMP;
    }

    /**
     * Edits the setting of a new BlockSetting in place, so build may be called at any point and
     * later setter calls still change the returned object.
     */
    public static final class SettingBuilder implements CardSetting.SettingEditor {
        final BootRegion region;
        BlockSetting blockSetting;
        ThSetting2 thresholdSetting;

        public SettingBuilder(DeviceCard card, String order) {
            blockSetting = new BlockSetting((CardImpl) card, order);
            this.region = ((CardImpl) card).getNths().getBootRegion();
            thresholdSetting = blockSetting.getSetting();
        }

        @Override
        public CardSetting build() {
            return blockSetting;
        }

        @Override
        public void setPageSize(short page) {
            // Writes the sample minutes that getSampleInterval reads back.
            thresholdSetting.setSampleMinutes(page);
        }

        @Override
        public void setThreshold(float value) {
            float tempAccuracy = region.getTempAccuracy();
            // Reverses the getter's decoding as value / accuracy - minimum, and the short cast
            // truncates toward zero. With minimum -80 and accuracy 0.5, 25.0 gives 50 + 80 = 130,
            // and 25.3 gives 130.6, which is stored as 130. The result goes into the low limit
            // that getLowLimit reads.
            double result = value / tempAccuracy - region.getMinTemp();
            thresholdSetting.setLimitLow((short) result);
        }

        @Override
        public void setLowLimit(float value) {
            float tempAccuracy = region.getTempAccuracy();
            double result = value / tempAccuracy - region.getMinTemp();
            // Stores into the high limit field that getHighLimit reads.
            thresholdSetting.setLimitHigh((short) result);
        }

        @Override
        public void setHighLimit(float value) {
            float accuracy = region.getHumidityAccuracy();
            // Humidity encoding into the low alarm field that getLowAlarm reads: with minimum 0
            // and accuracy 0.5, 45 is stored as 90.
            double result = value / accuracy - region.getMinHumidity();
            thresholdSetting.setAlarmLow((short) result);
        }

        @Override
        public void setOffset(float value) {
            float accuracy = region.getHumidityAccuracy();
            // Stores into the high alarm field that getHighAlarm reads.
            double result = value / accuracy - region.getMinHumidity();
            thresholdSetting.setAlarmHigh((short) result);
        }

        @Override
        public void setSampleInterval(int time) {
            thresholdSetting.setMaxSamples(time);
        }

        @Override
        public void setCount(short count) {
            thresholdSetting.setDelay(count);
        }

        @Override
        public void setAlarmEnabled(boolean left, boolean right) {
            ThSetting2.BootAttribute bootAttribute = thresholdSetting.getBootAttribute();
            // The first flag goes to the boot attribute's by-button setting and the second to its
            // delayed setting.
            bootAttribute.setByButton(left);
            bootAttribute.setDelayed(right);
        }

        @Override
        public void setNotifyEnabled(boolean left, boolean right, boolean middle) {
            ThSetting2.StopAttribute stopAttribute = thresholdSetting.getStopAttribute();
            // The flags map in argument order left, right, middle to by-button, when-read and
            // at-count on the stop attribute.
            stopAttribute.setByButton(left);
            stopAttribute.setWhenRead(right);
            stopAttribute.setAtCount(middle);
        }

        @Override
        public void setEnabled(boolean tempHumidity) {
            // The flag is passed unchanged to setTemperatureOnly.
            thresholdSetting.getFileAttribute().setTemperatureOnly(tempHumidity);
        }
    }
}
