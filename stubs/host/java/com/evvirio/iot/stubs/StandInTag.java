/*
 * Simulates the NFC tag in memory: a 1994×1024-byte array that starts erased (0xFF), a UID, and an
 * NDEF URI record at SimpleReadBase.URI_ADDRESS. intent() makes this instance the static current
 * tag and wraps a mock Tag in a tech-discovered intent. answer() then serves commands by their
 * first byte: it reads (0x75) and writes (0x7A) the array directly, and it stores every 0x71
 * command other than 71 02, which reports the voltage, for lastControl(). Each answer() sleeps 20
 * ms and throws TagLostException while setPresent(false) holds.
 */
package com.evvirio.iot.stubs;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Bundle;

import com.evvirio.iot.sdk.block.BootRegion;
import com.evvirio.iot.sdk.block.ThSetting2;
import com.evvirio.iot.sdk.protocol.SimpleReadBase;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the NFC temperature-humidity tag: its memory (1994 blocks of 1024 bytes, erased
 * bytes read FF), its UID, its firmware and status replies, and the label URI in the block that
 * SimpleReadBase reads. answer() replies to the tag commands as the SDK's protocols expect them;
 * writes land in the memory. logSamples() lets the tag record samples for the setting on it.
 */
public class StandInTag {
    public static final String LABEL_URI = "http://nfc.labelvendor.example/app/temprecordlabel";
    private static StandInTag current;

    final byte[] memory = new byte[1994 * 1024];
    final byte[] uid;
    private int voltage = 410;
    private boolean present = true;
    private final byte[] sent = new byte[2];

    /**
     * A blank tag with the label URI and the given 7-byte UID.
     */
    public StandInTag(byte[] uid) {
        this.uid = uid;
        Arrays.fill(memory, (byte) 0xFF);
        setUri(LABEL_URI);
    }

    /**
     * A tag whose memory starts with the bytes of the image file, the rest erased; an image that
     * ends before the URI block gets the label URI.
     */
    public StandInTag(byte[] uid, File image) throws IOException {
        this(uid);
        byte[] bytes = Files.readAllBytes(image.toPath());
        System.arraycopy(bytes, 0, memory, 0, Math.min(bytes.length, memory.length));
    }

    public static StandInTag current() {
        return current;
    }

    public synchronized void setUri(String uri) {
        byte[] ndef = new NdefMessage(NdefRecord.createUri(uri)).toByteArray();
        int at = SimpleReadBase.URI_ADDRESS;
        memory[at] = 0x03;
        memory[at + 1] = (byte) ndef.length;
        System.arraycopy(ndef, 0, memory, at + 2, ndef.length);
        memory[at + 2 + ndef.length] = (byte) 0xFE;
    }

    public synchronized void setVoltage(float volts) {
        voltage = Math.round(volts * 100);
    }

    /**
     * Takes the tag away (false) or puts it back; a removed tag answers nothing.
     */
    public synchronized void setPresent(boolean present) {
        this.present = present;
    }

    /**
     * The first command byte and sub-command of the last state, stop or time command (71 xx).
     */
    public synchronized byte[] lastControl() {
        return sent.clone();
    }

    /**
     * The intent a phone delivers when this tag is held to it; the tag becomes the one the
     * stand-in IsoDep talks to.
     */
    public Intent intent() {
        current = this;
        Tag tag = Tag.createMockTag(uid, new int[]{3}, new Bundle[]{new Bundle()}, 1L);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
    }

    /**
     * Appends samples to the data area of the setting that the page table's first entry names,
     * each encoded with the boot region's accuracy and minimum, and ends them with an erased word.
     */
    public synchronized void logSamples(float[] temperatures, float[] humidities) throws Exception {
        BootRegion region = new BootRegion();
        region.load(Arrays.copyOf(memory, 1024));
        int block = ByteBuffer.wrap(memory).getShort(2048);
        ThSetting2 setting = new ThSetting2(block * 1024, Arrays.copyOfRange(memory, block * 1024, block * 1024 + 1024));
        int at = setting.getDataAddress();
        while (ByteBuffer.wrap(memory).getInt(at) != -1) {
            at += 4;
        }
        ByteBuffer data = ByteBuffer.wrap(memory, at, temperatures.length * 4 + 4);
        for (int i = 0; i < temperatures.length; i++) {
            data.putShort((short) Math.round(temperatures[i] / region.getTempAccuracy() - region.getMinTemp()));
            data.putShort((short) Math.round(humidities[i] / region.getHumidityAccuracy() - region.getMinHumidity()));
        }
        data.putInt(-1);
    }

    /**
     * The tag's reply to a command; each exchange takes the few milliseconds a radio exchange takes.
     */
    public synchronized byte[] answer(byte[] command) throws IOException {
        if (!present) {
            throw new TagLostException();
        }
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        ByteBuffer in = ByteBuffer.wrap(command);
        switch (command[0]) {
            case 0x7B: // 7B 10 | 10 00 | 00 0F: the UID in 5-byte cascade groups
                return new byte[]{(byte) 0x88, uid[0], uid[1], uid[2], 0, uid[3], uid[4], uid[5], uid[6], 0, 0, 0, 0, 0, 0};
            case 0x75: {
                int address = in.getInt(1);
                return Arrays.copyOfRange(memory, address, address + (in.getShort(5) & 0xFFFF));
            }
            case 0x7A:
                System.arraycopy(command, 5, memory, in.getInt(1), command.length - 5);
                return new byte[]{0};
            case 0x77:
                return new byte[]{0x0A, 2, 5, 0, (byte) 128, 0, 100, 0, 32, 1, 2, 1, 3};
            case 0x71:
                if (command[1] == 2) {
                    return new byte[]{0, (byte) (voltage >> 8), (byte) voltage, 0, 1, 0, 0, 0, 0};
                }
                sent[0] = command[0];
                sent[1] = command[1];
                return new byte[]{0};
            default:
                return new byte[]{0x0C};
        }
    }
}
