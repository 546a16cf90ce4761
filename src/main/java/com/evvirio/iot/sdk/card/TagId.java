/*
 * Card identifier that holds the raw uid bytes, shows them as a string through BcdDates, and
 * tracks whether the last update changed the uid.
 */
package com.evvirio.iot.sdk.card;

import com.evvirio.iot.sdk.command.Cid;
import com.evvirio.iot.sdk.util.BcdDates;

import java.util.Arrays;

/**
 * 标签ID类
 */
public class TagId implements Cid {
    byte[] uid;
    boolean changed;


    public TagId(byte[] uid) {
        this.uid = uid;
        this.changed = true;
    }

    @Override
    public byte[] toBytes() {
        return uid.clone();
    }

    @Override
    public String toString() {
        return uid == null ? "" : BcdDates.bytesToString(uid, 2);
    }

    public void updateUid(byte[] uid) {
        // Compares contents rather than references, so sending the same bytes again sets changed
        // to false; a new TagId starts out as changed.
        if (!Arrays.equals(this.uid, uid)) {
            this.uid = uid;
            changed = true;
        } else {
            changed = false;
        }
    }

    public boolean isChanged() {
        return changed;
    }

    /**
     * Forgets the card: the uid becomes empty and the tag no longer counts as changed.
     */
    public void clear() {
        uid = new byte[0];
        changed = false;
    }
}
