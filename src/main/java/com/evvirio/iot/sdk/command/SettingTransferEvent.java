/*
 * Transfer event whose source is a setting; its card comes from that setting, or is null when
 * there is no setting.
 */
package com.evvirio.iot.sdk.command;

public class SettingTransferEvent extends TransferEvent {
    public SettingTransferEvent(CardSetting source) {
        super(source);
        this.cardSetting = source;
        this.card = (source == null ? null : source.getCard());
    }
}
