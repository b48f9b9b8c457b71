/*
 * Exercises connecting the app to three heater generations through AppSteps and the Radio, which
 * holds the heaters in range. The tests cover a first connect with a new password, a reconnect
 * that asks for it, a wrong password, a too-short password and refused bonding. Each test starts
 * with startPastWizard and uses toggle on the list to connect or disconnect. AppSteps.connected
 * reads the app's view of a link, while Radio.heaterAt(...).isConnected() reads the heater's.
 * waitFor is used where the time to connect varies, and fixed waitSeconds where a result must stay
 * negative.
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
import com.zalrirel.android.ble.base.device.password.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void eachGenerationConnectsWithANewPasswordAndNextTimeWithThatPassword() {
        Phone phone = AppSteps.startPastWizard();
        // Rows are {name, address} pairs, ordered first, second and third generation; the OFFICE
        // branch below relies on OFFICE being third.
        String[][] heaters = {{LOUNGE, LOUNGE_ADDRESS}, {BEDROOM, BEDROOM_ADDRESS}, {OFFICE, OFFICE_ADDRESS}};
        for (String[] heater : heaters) {
            AppSteps.connectNew(phone, heater[0], "4321");
            // The link is checked from both ends: the app's state and the heater's own flag.
            assertTrue(heater[0], AppSteps.connected(phone, heater[1]));
            assertTrue(heater[0], Radio.heaterAt(heater[1]).isConnected());

            // The first toggle disconnects, so the next toggle is a reconnect with a password
            // already set on the heater.
            AppSteps.toggle(phone, heater[0]);
            assertFalse(heater[0], Radio.heaterAt(heater[1]).isConnected());

            AppSteps.toggle(phone, heater[0]);
            if (heater[0].equals(OFFICE)) {
                // a third-generation heater's password was kept on the phone: it is sent unasked
                AppSteps.waitFor(phone, () -> AppSteps.connected(phone, OFFICE_ADDRESS));
            } else {
                // The first two generations ask for the existing password in the "password" field,
                // not for a new one.
                AppSteps.waitForPasswordDialog(phone, "password");
                phone.type("password", "4321");
                phone.tap("OK");
                AppSteps.waitFor(phone, () -> AppSteps.connected(phone, heater[1]));
            }
            assertTrue(heater[0], AppSteps.connected(phone, heater[1]));
        }

        // after Bluetooth is off and on again the heater whose password was kept connects unasked
        Radio.setBluetooth(false);
        phone.waitSeconds(3);
        assertFalse(Radio.heaterAt(OFFICE_ADDRESS).isConnected());
        Radio.setBluetooth(true);
        AppSteps.waitFor(phone, () -> AppSteps.connected(phone, OFFICE_ADDRESS));
        assertTrue(AppSteps.connected(phone, OFFICE_ADDRESS));
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneStillWorks() {
        Phone phone = AppSteps.startPastWizard();
        AppSteps.connectNew(phone, BEDROOM, "4321");
        AppSteps.toggle(phone, BEDROOM);

        AppSteps.toggle(phone, BEDROOM);
        // A wrong password leaves the dialog open with the error on its field, so the right
        // password can be typed into the same field.
        AppSteps.waitForPasswordDialog(phone, "password");
        phone.type("password", "9999");
        phone.tap("OK");
        phone.waitSeconds(3);
        assertFalse(AppSteps.connected(phone, BEDROOM_ADDRESS));
        assertEquals("Wrong password.", String.valueOf(((EditText) phone.find("password")).getError()));

        phone.type("password", "4321");
        phone.tap("OK");
        AppSteps.waitFor(phone, () -> AppSteps.connected(phone, BEDROOM_ADDRESS));
        assertTrue(AppSteps.connected(phone, BEDROOM_ADDRESS));
    }

    @Test
    public void aPasswordShorterThanTheMinimumIsNotSent() {
        Phone phone = AppSteps.startPastWizard();
        AppSteps.toggle(phone, BEDROOM);
        // A heater with no password yet asks for a new one, hence "new_password".
        AppSteps.waitForPasswordDialog(phone, "new_password");
        int min = phone.app.getResources().getInteger(R.integer.password_min_length);
        // Takes min - 1 characters, so min 4 gives "123"; a min of 0 or above 11 makes substring
        // throw.
        String tooShort = "1234567890".substring(0, min - 1);
        phone.type("new_password", tooShort);
        phone.type("new_password_confirm", tooShort);
        phone.tap("OK");
        phone.waitSeconds(3);

        assertEquals(phone.app.getString(R.string.password_too_short),
                String.valueOf(((EditText) phone.find("new_password")).getError()));
        assertFalse(AppSteps.connected(phone, BEDROOM_ADDRESS));
        // The heater still reporting "password none" shows that nothing was written to it.
        assertTrue(Radio.heaterAt(BEDROOM_ADDRESS).describe().contains("password none"));
    }

    @Test
    public void aFailedPairingOffersToLowerTheSecurityLevelAndSettingsRestoresIt() {
        Phone phone = AppSteps.startPastWizard();
        // When the heater refuses bonding, the app shows a dialog whose positive button carries
        // the standard id button1.
        Radio.heaterAt(BEDROOM_ADDRESS).setRefusesBonding(true);
        AppSteps.toggle(phone, BEDROOM);
        AppSteps.waitFor(phone, () -> phone.screen().contains("button1"));
        assertTrue(phone.screen().contains(phone.app.getString(
                com.zalrirel.android.app.base.app.R.string.device_compatibility_issue_reduce_security_level)));

        // Accepting the dialog sets the reduced-security flag, after which connectNew succeeds on
        // the same heater.
        phone.tap("OK");
        assertTrue(Settings.isSecurityLevelReduced(phone.app));
        AppSteps.connectNew(phone, BEDROOM, "4321");
        assertTrue(AppSteps.connected(phone, BEDROOM_ADDRESS));

        phone.tap("tab:SETTING");
        phone.tap("tab:LIST");
        phone.tap("tab:SETTING");
        // The recover entry on the settings tab clears the flag again.
        phone.tap(phone.app.getString(R.string.recover_security_level));
        assertFalse(Settings.isSecurityLevelReduced(phone.app));
    }

    @Test
    public void aFirstGenerationHeaterThatRefusesPairingIsAConnectionError() {
        Phone phone = AppSteps.startPastWizard();
        // The same refusal on a first-generation heater must give neither the offer nor a flag
        // change; 10 seconds gives the attempt time to end.
        Radio.heaterAt(LOUNGE_ADDRESS).setRefusesBonding(true);
        AppSteps.toggle(phone, LOUNGE);
        phone.waitSeconds(10);

        assertFalse(AppSteps.connected(phone, LOUNGE_ADDRESS));
        assertFalse(Settings.isSecurityLevelReduced(phone.app));
        assertFalse(phone.screen().contains(phone.app.getString(
                com.zalrirel.android.app.base.app.R.string.device_compatibility_issue_reduce_security_level)));
    }
}
