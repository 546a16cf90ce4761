/*
 * Creates setting editors, each a BlockSetting.SettingBuilder bound to the given card and tag.
 */
package com.evvirio.iot.sdk.command;

import com.evvirio.iot.sdk.card.BlockSetting;

public class SettingFactory {

    public static CardSetting.SettingEditor createEditor(DeviceCard card, String tag) {
        return new BlockSetting.SettingBuilder(card, tag);
    }
}
