package com.evvirio.iot.nfctemp.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.evvirio.iot.TagSession;
import com.evvirio.iot.nfctemp.R;
import com.evvirio.iot.sdk.command.DeviceCard;
import com.evvirio.iot.stubs.StandInTag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwareInfoActivityTest {

    /**
     * Every field the screen shows is a TextView, so the cast holds for all the ids asserted
     * below.
     */
    private static String text(FirmwareInfoActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirmwareAndBatteryOfTheCardShowAndRefreshWhenItIsPresented() throws Exception {
        StandInTag tag = new StandInTag(new byte[]{4, 5, 2, 3, 4, 5, 1});
        tag.setVoltage(4.1f);
        // The card is built through a session, so the activity can look it up by the id passed in
        // the intent extra.
        DeviceCard card = new TagSession().recordedCard(tag, new float[]{5f}, new float[]{50f});
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirmwareInfoActivity.class)
                .putExtra("KEY_CARD_ITEM_CLICK", card.getId());
        // setup() runs create, start and resume, so the fields are filled before the first
        // assertion.
        FirmwareInfoActivity screen = Robolectric.buildActivity(FirmwareInfoActivity.class, intent).setup().get();
        assertEquals("TypeA2.5", text(screen, R.id.et_firmware_Info));
        assertEquals("128KB", text(screen, R.id.et_capacity));
        assertEquals("100kpbs", text(screen, R.id.etTransmit_velocity));
        assertEquals("1.2", text(screen, R.id.et_hardware_name));
        assertEquals("1.3", text(screen, R.id.et_stcFirmware_version));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_electricity).getVisibility());
        assertEquals("4.1V", text(screen, R.id.et_Electricity));

        // Only the voltage changes, so 3.6V can only come from a fresh read after onNewIntent and
        // never from the stored card.
        tag.setVoltage(3.6f);
        screen.onNewIntent(tag.intent());
        // Polls for up to 200 × 50 ms, about 10 s, running the main looper each round so posted
        // updates reach the view.
        for (int i = 0; i < 200 && !text(screen, R.id.et_Electricity).equals("3.6V"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the screen's own status read reports the power a second time; let it land in this test
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // This is checked after the extra wait, so a later report that put back 4.1V would fail
        // here.
        assertEquals("3.6V", text(screen, R.id.et_Electricity));
    }
}
