/*
 * Checks what the scan finds once the first-run wizard is passed. The three heaters must be listed
 * in the order of their names, and each address must give the device class of its own generation.
 * The checklist opened after a failed search must report the Bluetooth radio's state as it
 * changes.
 */
package com.zalrirel.android.app.heater.appbase2;

import static com.zalrirel.android.app.heater.appbase2.AppSteps.BEDROOM;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.Radio;
import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.service.heater.Heater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void eachGenerationIsFoundAndListedByName() {
        Phone phone = AppSteps.startPastWizard();

        String screen = phone.screen();
        // indexOf gives each name's position in the screen dump. The dump is the message, so a
        // wrong order prints the whole screen.
        assertTrue(screen, screen.indexOf(BEDROOM) < screen.indexOf(LOUNGE));
        assertTrue(screen, screen.indexOf(LOUNGE) < screen.indexOf(OFFICE));
        // The class must match exactly, so a subclass of the expected generation would fail as
        // well.
        assertEquals(Heater.class, AppSteps.device(phone, AppSteps.LOUNGE_ADDRESS).getClass());
        assertEquals(Heater2.class, AppSteps.device(phone, AppSteps.BEDROOM_ADDRESS).getClass());
        assertEquals(Heater3.class, AppSteps.device(phone, AppSteps.OFFICE_ADDRESS).getClass());
    }

    @Test
    public void checklistShowsWhetherBluetoothIsOn() {
        Phone phone = AppSteps.startPastWizard();
        phone.tap("action_fail_to_find_device");
        assertEquals("On", ((TextView) phone.find("bluetooth_state")).getText().toString());
        phone.tap("action_cancel");

        Radio.setBluetooth(false);
        // One second of waiting lets the app see the radio go off before the checklist is opened
        // again.
        phone.waitSeconds(1);
        phone.tap("action_fail_to_find_device");
        assertEquals("Off", ((TextView) phone.find("bluetooth_state")).getText().toString());
        // With Bluetooth off, the checklist also makes its warning visible, besides changing the
        // state text.
        assertEquals(View.VISIBLE, phone.find("bluetooth_warning").getVisibility());
    }
}
