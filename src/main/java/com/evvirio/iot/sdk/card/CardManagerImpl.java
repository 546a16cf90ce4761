/*
 * Card manager that keeps no cards of its own and forwards each call to the CardCache instance for
 * the context given to init, so init must run first.
 */
package com.evvirio.iot.sdk.card;

import android.content.Context;

import com.evvirio.iot.sdk.command.CardManager;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.sdk.util.FileUtils;
import com.evvirio.iot.sdk.util.ObjectUtils;

import java.io.File;
import java.util.List;

public class CardManagerImpl implements CardManager {
    Context context;
    @Override
    public void init(Context context) {
        this.context = context;
    }
    public Context getContext(){
        return context;
    }
    /**
     * 定位到指定的卡。
     */
    @Override
    public DeviceCard findCard(String identifier) {
        return CardCache.getInstance(context).findCard(identifier);
    }

    @Override
    public List<DeviceCard> getCards() {
        return CardCache.getInstance(context).listCards();
    }

    @Override
    public void addCard(DeviceCard card) {
        CardCache local = CardCache.getInstance(context);
        // Only CardImpl cards can be cached; other DeviceCard types fail the cast.
        local.cacheCard((CardImpl) card);
    }

    @Override
    public void removeCard(DeviceCard card) {
        CardCache local = CardCache.getInstance(context);
        File cardFolder = local.getCardDir(card.getId());
        // listFiles returns null when the folder is missing or is not a directory, and then only
        // the directory delete runs; otherwise files one level deep are removed before the folder.
        File[] fileList = cardFolder.listFiles();
        if(ObjectUtils.isNotNull(fileList)){
            for(int i = 0; i < fileList.length; i++)
            FileUtils.deleteFile(fileList[i]);
        }
        FileUtils.deleteDirectory(cardFolder);
    }
}
