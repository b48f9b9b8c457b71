/*
 * Checks the tilt alarm and the tilt sensitivity setting end to end. A heater set as tilted makes
 * the app show an alert titled with that heater's name, and tapping OK sends a reset that the
 * heater records. The alarm also appears after the app returns from the background. The
 * sensitivity page shows each heater's value as a percent, writes a change back as a raw byte, and
 * reads it again after a reconnect.
 */
package com.zalrirel.android.app.heater.appbase2;

import static com.zalrirel.android.app.heater.appbase2.AppSteps.BEDROOM;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.BEDROOM_ADDRESS;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE_ADDRESS;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE_ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TiltTest {

    /**
     * The quotes are part of the string because the screen dump quotes each view's text.
     */
    private static final String WARNING = "\"The heater has tipped over and was switched off.\"";

    /**
     * True only when the dialog title is this heater's name and the warning is on screen, so an
     * alert for another heater does not count.
     */
    private static boolean alarmFor(Phone phone, String name) {
        String screen = phone.screen();
        return screen.contains("alertTitle  DialogTitle  \"" + name + "\"") && screen.contains(WARNING);
    }

    @Test
    public void aTiltShowsTheAlarmWithTheHeatersNameAndOkResetsIt() {
        Phone phone = AppSteps.startConnected();
        // Each pair is a heater's name and address. The loop tilts one heater at a time, so each
        // alert must carry its own name.
        String[][] heaters = {{LOUNGE, LOUNGE_ADDRESS}, {BEDROOM, BEDROOM_ADDRESS}, {OFFICE, OFFICE_ADDRESS}};
        for (String[] heater : heaters) {
            Radio.heaterAt(heater[1]).setTilted(true);
            phone.waitSeconds(1);
            assertTrue(phone.screen(), alarmFor(phone, heater[0]));
            phone.tap("OK");
            phone.waitSeconds(2);
            AppSteps.assertHeaterHas(heater[1], "tilt off");
            // After OK the warning must be gone before the next heater tilts.
            assertTrue(phone.screen(), !phone.screen().contains(WARNING));
        }
    }

    @Test
    public void aTiltWhileTheAppIsInTheBackgroundShowsOnReturn() {
        Phone phone = AppSteps.startPastWizard();
        AppSteps.connectNew(phone, OFFICE, "1234");
        // The app goes to the background before the tilt, so the alarm can only show once the app
        // is opened again.
        phone.home();
        Radio.heaterAt(OFFICE_ADDRESS).setTilted(true);
        phone.waitSeconds(2);
        phone.open();
        // Waits until the alert shows, since it may come some time after the app is opened.
        AppSteps.waitFor(phone, () -> alarmFor(phone, OFFICE));
        assertTrue(phone.screen(), alarmFor(phone, OFFICE));
        phone.tap("OK");
        phone.waitSeconds(2);
        AppSteps.assertHeaterHas(OFFICE_ADDRESS, "tilt off");
    }

    @Test
    public void theTiltSensitivityIsReadAndSavedOnEachHeater() throws Exception {
        Phone phone = AppSteps.startConnected();
        phone.tap("tab:SETTING");
        phone.tap("Tilt sensitivity");
        String[] names = {LOUNGE, BEDROOM, OFFICE};
        int[] percents = {30, 40, 50};
        for (int i = 0; i < 3; i++) {
            phone.tap(names[i]);
            // what the heater holds: raw 100 is 60 percent
            assertTrue(phone.screen(), phone.screen().contains("\"Current sensitivity: 60\""));
            phone.seek("tilt_sensitivity_seekbar", percents[i]);
            phone.tap("action");
            phone.waitSeconds(2);
            assertTrue(phone.screen(), phone.screen().contains("\"Current sensitivity: " + percents[i] + "\""));
            phone.tap("back");
        }
        // the heaters keep the raw value 160 - percent
        AppSteps.assertHeaterHas(LOUNGE_ADDRESS, "raw sensitivity 130)");
        // The lounge heater is checked through its state text, the others through byte 1 of their
        // config. That byte is masked with 0xFF to read it unsigned: 160 - 40 = 120 and 160 - 50 =
        // 110.
        assertEquals(120, AppSteps.config(BEDROOM_ADDRESS)[1] & 0xFF);
        assertEquals(110, AppSteps.config(OFFICE_ADDRESS)[1] & 0xFF);

        // connected again, the screen reads it back from the heater
        phone.tap("back");
        phone.tap("tab:LIST");
        // Toggling the row twice disconnects and reconnects the office heater, so the value shown
        // next must come from the heater.
        AppSteps.toggle(phone, OFFICE);
        AppSteps.toggle(phone, OFFICE);
        AppSteps.waitFor(phone, () -> AppSteps.connected(phone, OFFICE_ADDRESS));
        phone.tap("tab:SETTING");
        phone.tap("Tilt sensitivity");
        phone.tap(OFFICE);
        // Raw 110 read back from the heater shows as 160 - 110 = 50 percent.
        assertTrue(phone.screen(), phone.screen().contains("\"Current sensitivity: 50\""));
    }
}
