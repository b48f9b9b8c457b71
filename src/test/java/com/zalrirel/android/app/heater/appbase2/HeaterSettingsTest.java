/*
 * Covers the per-heater pages under settings: rename, password change, indicator LED, device
 * Bluetooth control and the byte limit on names. Three tests start from startConnected with all
 * three generations connected under "1234"; the last connects BEDROOM alone. Each page is reached
 * through tab:SETTING and a heater name and left with back, so every loop step must return to the
 * heater list. Results are checked on the heaters through Radio and AppSteps.config, and in the
 * list.
 */
package com.zalrirel.android.app.heater.appbase2;

import static com.zalrirel.android.app.heater.appbase2.AppSteps.BEDROOM;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.BEDROOM_ADDRESS;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE_ADDRESS;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE_ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HeaterSettingsTest {

    /**
     * Types the name, taps action and waits 2 seconds; any error is then read from the rename
     * field by the caller.
     */
    private static void rename(Phone phone, String name) {
        phone.type("rename", name);
        phone.tap("action");
        phone.waitSeconds(2);
    }

    @Test
    public void eachHeaterIsRenamedAndTheListShowsTheNewName() {
        Phone phone = AppSteps.startConnected();
        phone.tap("tab:SETTING");
        phone.tap("Name change");
        String[][] heaters = {{LOUNGE, LOUNGE_ADDRESS, "Den"}, {BEDROOM, BEDROOM_ADDRESS, "Nursery"},
                {OFFICE, OFFICE_ADDRESS, "Study"}};
        for (String[] heater : heaters) {
            phone.tap(heater[0]);
            rename(phone, heater[2]);
            assertEquals("Name changed.", ShadowToast.getTextOfLatestToast());
            // The new name must reach the heater itself, not only the app.
            assertEquals(heater[2], Radio.heaterAt(heater[1]).getName());
            phone.tap("back");
        }
        phone.tap("back");
        phone.tap("tab:LIST");
        for (String[] heater : heaters) {
            // The list must show the new name and no longer the old one.
            assertTrue(phone.screen(), AppSteps.listed(phone, heater[2]));
            assertFalse(phone.screen(), AppSteps.listed(phone, heater[0]));
        }
    }

    @Test
    public void aNewPasswordNeedsTheOldOneAndIsAskedForAtTheNextConnect() {
        Phone phone = AppSteps.startConnected();
        phone.tap("tab:SETTING");
        phone.tap("Password");
        for (String name : new String[] {LOUNGE, BEDROOM, OFFICE}) {
            phone.tap(name);
            // A wrong old password fails first; only old_password is then retyped, and the
            // new-password fields keep their text for the second try.
            phone.type("old_password", "9999");
            phone.type("new_password", "5678");
            phone.type("retype_new_password", "5678");
            phone.tap("action");
            phone.waitSeconds(8);
            assertEquals(name, "Wrong password.", ((EditText) phone.find("old_password")).getError().toString());
            phone.type("old_password", "1234");
            phone.tap("action");
            phone.waitSeconds(8);
            assertEquals(name, "Password changed.", ShadowToast.getTextOfLatestToast());
            phone.tap("back");
        }
        phone.tap("back");
        phone.tap("tab:LIST");
        // the first two generations ask; the third's new password was kept on the phone
        for (String[] heater : new String[][] {{LOUNGE, LOUNGE_ADDRESS}, {BEDROOM, BEDROOM_ADDRESS}}) {
            AppSteps.toggle(phone, heater[0]);
            AppSteps.toggle(phone, heater[0]);
            AppSteps.waitForPasswordDialog(phone, "password");
            phone.type("password", "1234");
            phone.tap("OK");
            phone.waitSeconds(3);
            assertFalse(heater[0], AppSteps.connected(phone, heater[1]));
            assertEquals("Wrong password.", String.valueOf(((EditText) phone.find("password")).getError()));
            phone.type("password", "5678");
            phone.tap("OK");
            AppSteps.waitFor(phone, () -> AppSteps.connected(phone, heater[1]));
            assertTrue(heater[0], AppSteps.connected(phone, heater[1]));
        }
        AppSteps.toggle(phone, OFFICE);
        AppSteps.toggle(phone, OFFICE);
        AppSteps.waitFor(phone, () -> AppSteps.connected(phone, OFFICE_ADDRESS));
        assertTrue(AppSteps.connected(phone, OFFICE_ADDRESS));
    }

    @Test
    public void theIndicatorLedAndTheDeviceBluetoothControlReachTheHeaters() {
        Phone phone = AppSteps.startConnected();
        phone.tap("tab:SETTING");
        phone.tap("Indicator LED");
        // listed by name: Bedroom heater, Lounge heater, Office heater
        for (int i = 1; i <= 3; i++) phone.tap("indicator_switch#" + i);
        phone.waitSeconds(3);
        AppSteps.assertHeaterHas(LOUNGE_ADDRESS, "indicator off");
        // Masking with 0x80 keeps bit 7, which the second and third generations set when the
        // indicator is off; the first generation reports it in describe() instead.
        assertEquals(0x80, AppSteps.config(BEDROOM_ADDRESS)[0] & 0x80);
        assertEquals(0x80, AppSteps.config(OFFICE_ADDRESS)[0] & 0x80);
        phone.tap("back");

        phone.tap("Device Bluetooth control");
        // the first generation has none
        assertFalse(AppSteps.listed(phone, LOUNGE));
        phone.tap("bluetooth_control_switch#1");
        phone.tap("bluetooth_control_switch#2");
        phone.waitSeconds(3);
        // the second generation keeps it in byte 3, the third in byte 0 bit 5
        assertEquals(0x01, AppSteps.config(BEDROOM_ADDRESS)[3] & 0x01);
        assertEquals(0x20, AppSteps.config(OFFICE_ADDRESS)[0] & 0x20);
        assertTrue(phone.screen(), phone.screen().contains("bluetooth_control_switch  Switch  [on]"));
    }

    @Test
    public void aNameIsMeasuredInBytesAgainstTheLimitsOfTheResources() {
        Phone phone = AppSteps.startPastWizard();
        AppSteps.connectNew(phone, BEDROOM, "1234");
        phone.tap("tab:SETTING");
        phone.tap("Name change");
        phone.tap(BEDROOM);
        // The limit is counted in bytes, not characters.
        int max = phone.app.getResources().getInteger(R.integer.name_max_length);

        rename(phone, "");
        assertEquals("The name is too short.", ((EditText) phone.find("rename")).getError().toString());
        // An empty name is too short, and max + 1 ASCII characters is one byte too long.
        rename(phone, "x".repeat(max + 1));
        assertEquals("The name is too long.", ((EditText) phone.find("rename")).getError().toString());
        // fewer characters than the limit, but two bytes each
        rename(phone, "ö".repeat(max / 2 + 1));
        assertEquals("The name is too long.", ((EditText) phone.find("rename")).getError().toString());
        assertEquals(BEDROOM, Radio.heaterAt(BEDROOM_ADDRESS).getName());

        // max / 2 of "ö" uses at most max bytes, and max ASCII characters is exactly max, so both
        // are accepted.
        rename(phone, "ö".repeat(max / 2));
        assertEquals("ö".repeat(max / 2), Radio.heaterAt(BEDROOM_ADDRESS).getName());
        rename(phone, "x".repeat(max));
        assertEquals("x".repeat(max), Radio.heaterAt(BEDROOM_ADDRESS).getName());
    }
}
