/*
 * Progress and result record for a card or setting transfer, passed to transfer listeners with a
 * TYPE_ stage, byte counts, timestamps, payload, file name and error text. If the card, amount or
 * file name has not been set, it is filled from the setting or payload when first read. getSpeed
 * and getRateOfProgress derive their values from these fields, so the times and the target must be
 * set first.
 */
package com.evvirio.iot.sdk.command;

import java.io.File;
import java.util.EventObject;

public class TransferEvent extends EventObject {
    // Not written when the event is sent as JSON: the card and setting are live SDK objects.
    protected transient DeviceCard card;
    protected transient CardSetting cardSetting;
    private long startTime;
    private long endTime;
    private int amount;
    private int totalAmount;
    private int targetAmount;
    private byte[] data;

    private String errorMessage;
    /**
     * Starts at 0, which matches no TYPE_ constant, until setEventType is called.
     */
    int eventType;
    private String fileName;
    public static final int TYPE_START = 1;
    public static final int TYPE_PROGRESS = 2;
    public static final int TYPE_FINISH = 3;
    public static final int TYPE_PAUSE = 4;
    public static final int TYPE_RESUME = 5;
    public static final int TYPE_CANCEL = 6;

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public TransferEvent(CardSetting source) {
        // EventObject rejects a null source, so the string "NULL" becomes the source when the
        // setting is missing.
        super((source == null) ? "NULL" : source);
        this.cardSetting = source;
        this.card = source == null ? null : source.getCard();
    }

    public TransferEvent(DeviceCard source) {
        super((source == null) ? "NULL" : source);
        this.card = source;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getAmount() {
        // An unset amount falls back to the payload length and is cached: a 512-byte payload gives
        // 512, and even after an explicit setAmount(0) it reads 512.
        if (amount == 0 && data != null) {
            amount = data.length;
        }
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }
    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public void setErrorMessage(String error) {
        this.errorMessage = error;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean hasError() {
        return (errorMessage != null);
    }

    public int getTargetAmount() {
        return targetAmount;
    }

    public void setTargetAmount(int targetAmount) {
        this.targetAmount = targetAmount;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(int tatolAmount) {
        this.totalAmount = tatolAmount;
    }

    public String getFileName() {
        // Uses the absolute path of the setting's file, while setCardSetting stores only the
        // file's bare name, so the form depends on how the setting was attached.
        if (fileName == null && cardSetting != null) {
            File file = cardSetting.getFile();
            if (file != null) {
                fileName = file.getAbsolutePath();
            }
        }
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public DeviceCard getCard() {
        // Falls back to the setting's card and caches it.
        if (card == null && cardSetting != null) {
            card = cardSetting.getCard();
        }
        return card;
    }

    public void setCard(DeviceCard card) {
        this.card = card;
    }

    public CardSetting getCardSetting() {
        return cardSetting;
    }

    public void setCardSetting(CardSetting cardSetting) {
        this.cardSetting = cardSetting;

        if (cardSetting != null) {
            if (cardSetting.getFile() != null) {
                File file = cardSetting.getFile();
                setFileName(file.getName());
            }
        }
    }

    public float getSpeed() {
        // Kilobytes per second from millisecond timestamps: 2048 bytes over 500 ms gives 2048 /
        // (1024 × 0.5) = 4. Equal times yield Infinity, or NaN when no bytes were moved.
        float speed = (float) getAmount() / (1024f * (endTime - startTime) / 1000f);
        return  speed;
    }
    public float getRateOfProgress(){
        // Float ratio of the amount done to the target: 300 of 1200 gives 0.25, and a zero target
        // yields Infinity or NaN.
        float rate = (float) totalAmount / targetAmount;
        return  rate;
    }
}
