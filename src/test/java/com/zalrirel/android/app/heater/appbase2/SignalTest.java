/*
 * Opens the signal strength page from the settings tab and checks the label each heater row shows
 * as that heater's RSSI changes. The first test moves all three heaters while the page stays open.
 * The second steps one heater across the boundaries between Good, Fair and Bad.
 */
package com.zalrirel.android.app.heater.appbase2;

import static com.zalrirel.android.app.heater.appbase2.AppSteps.BEDROOM;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.BEDROOM_ADDRESS;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE_ADDRESS;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE_ADDRESS;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {

    /**
     * Reads the signal label from the row whose heater has the given name.
     */
    private static String signal(Phone phone, String name) {
        return ((TextView) AppSteps.inRow(phone, name, R.id.signal_strength))
                .getText().toString();
    }

    /**
     * Returns the same phone so the call can wrap a start step, as the first test does.
     */
    private static Phone signalScreen(Phone phone) {
        phone.tap("tab:SETTING");
        phone.tap("Signal strength");
        phone.waitSeconds(1);
        return phone;
    }

    @Test
    public void theListFollowsEachHeatersSignalWhileItShows() {
        Phone phone = signalScreen(AppSteps.startConnected());
        assertEquals("Good", signal(phone, LOUNGE));
        Radio.heaterAt(LOUNGE_ADDRESS).setRssi(-85);
        Radio.heaterAt(BEDROOM_ADDRESS).setRssi(-95);
        Radio.heaterAt(OFFICE_ADDRESS).setRssi(-85);
        // Four seconds give the page time to read the new values; the labels update without the
        // page being reopened.
        phone.waitSeconds(4);
        assertEquals("Fair", signal(phone, LOUNGE));
        assertEquals("Bad", signal(phone, BEDROOM));
        assertEquals("Fair", signal(phone, OFFICE));
    }

    @Test
    public void signalThresholds() {
        Phone phone = AppSteps.startPastWizard();
        AppSteps.connectNew(phone, BEDROOM, "1234");
        signalScreen(phone);
        // The values sit on both sides of each boundary: -79 is Good and -80 Fair, -89 is still
        // Fair and -90 Bad. So Good needs more than -80, and Bad starts at -90.
        int[] rssi = {-79, -80, -89, -90};
        String[] shown = {"Good", "Fair", "Fair", "Bad"};
        for (int i = 0; i < rssi.length; i++) {
            Radio.heaterAt(BEDROOM_ADDRESS).setRssi(rssi[i]);
            phone.waitSeconds(4);
            // The RSSI in the message names the step that failed.
            assertEquals(rssi[i] + " dBm", shown[i], signal(phone, BEDROOM));
        }
    }
}
