/*
 * Card backed by a RegionManager. Name, size, type and creation time come from its boot region,
 * settings are built lazily from the setting region's cached blocks, and the last power is read
 * through CardCache. The context must be set with setContext before getLastPower is called and
 * before settings use their cache files, since BlockSetting reads the context from this card.
 */
package com.evvirio.iot.sdk.card;

import android.content.Context;
import android.net.Uri;

import com.evvirio.iot.sdk.block.BlockManager.CacheBlock;
import com.evvirio.iot.sdk.block.BootRegion;
import com.evvirio.iot.sdk.block.RegionManager;
import com.evvirio.iot.sdk.command.CardSetting;
import com.evvirio.iot.sdk.command.Cid;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.command.FirmwareInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CardImpl implements DeviceCard, Serializable {
    private Context context;
    private Cid cardIdentifier;
    private Uri cardUri;
    private RegionManager nths;
    /**
     * Boot region taken from the region manager once, in the constructor.
     */
    private BootRegion bootRegion;
    List<CardSetting> settings = new ArrayList<>();
    private float power;

    private FirmwareInfo firmwareInfo;
    /**
     * Device that last opened this card; AbstractDevice sets it in each of its open methods.
     */
    private AbstractDevice device;

    public CardImpl(RegionManager ntfs, Cid cardIdentifier, Uri uri) {
        this.nths = ntfs;
        this.bootRegion = ntfs.getBootRegion();
        this.cardIdentifier = cardIdentifier;
        this.cardUri = uri;
    }

    public RegionManager getNths() {
        return nths;
    }

    public void setDevice(AbstractDevice device) {
        this.device = device;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public int getContentStatus() {
        return 0;
    }

    @Override
    public int getSize() {
        return bootRegion.getTotalCapacity();
    }

    @Override
    public boolean hasReadPassword() {
        return false;
    }

    @Override
    public void setReadPassword(String password) {

    }

    @Override
    public boolean hasWritePassword() {
        return false;
    }

    @Override
    public void setWritePassword(String password) {

    }

    @Override
    public int getType() {
        return bootRegion.getStatus();
    }

    @Override
    public int getSdkLastType() {
        return 2;
    }

    @Override
    public String getName() {
        return bootRegion.getCardName();
    }

    @Override
    public void setName(String name) {
        bootRegion.setCardName(name);
    }

    @Override
    public Date getCreatedTime() {
        return bootRegion.getDate();
    }

    @Override
    public String getId() {
        // The id is the identifier's string form, which CardManagerImpl also passes to CardCache
        // to find the card's folder.
        return cardIdentifier.toString();
    }

    @Override
    public Cid getCID() {
        return cardIdentifier;
    }

    public int getSettingCount() {
        // Calling this builds the settings if they have not been built yet.
        return listSetting().size();
    }

    @Override
    public List<CardSetting> listSetting() {
        // The list is built once and then returned as the same live list, so changes callers make
        // to it persist. If the region has no blocks, the list stays empty and the scan repeats on
        // every call.
        if (settings.size() == 0) {
            List<CacheBlock> list = nths.getSettingRegion().getBlockList();
            for (CacheBlock v : list) {

                CardSetting cardSetting = new BlockSetting(this, v);
                settings.add(cardSetting);
            }
        }
        return settings;
    }

    public Uri getUri() {
        return cardUri;
    }

    @Override
    public FirmwareInfo getFirmwareInfo() {
        return this.firmwareInfo;
    }

    @Override
    public float getLastPower() {
        // Nothing is cached here; each call asks CardCache for the stored status of this card.
        return CardCache.getInstance(context).readCardStatus(this);
    }

    public void setFirmwareInfo(FirmwareInfo firmwareInfo) {
        this.firmwareInfo = firmwareInfo;
    }
}
