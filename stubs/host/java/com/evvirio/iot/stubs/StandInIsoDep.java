package com.evvirio.iot.stubs;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Robolectric shadow of IsoDep for the stand-in tag: every command goes to the tag last
 * presented through StandInTag.intent().
 */
@Implements(IsoDep.class)
public class StandInIsoDep extends ShadowIsoDep {
    @Implementation
    protected byte[] transceive(byte[] command) throws IOException {
        // Answers without connect(); Android's IsoDep throws unless connected first.
        return StandInTag.current().answer(command);
    }
}
