/*
 * A card identifier that can be given as raw bytes.
 */
package com.evvirio.iot.sdk.command;

public interface Cid {
    byte[] toBytes();
}
