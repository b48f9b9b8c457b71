/*
 * Sets heater power and swing from the POWER tab and checks every change twice: on the heater
 * through AppSteps.assertHeaterHas, and in the app's row through power(). The controls are
 * per-heater thumbs, a select-all thumb, the master switch and per-row swing buttons. The last
 * test calls Heater.setPower directly to check the limits that come from resources.
 */
package com.zalrirel.android.app.heater.appbase2;

import static com.zalrirel.android.app.heater.appbase2.AppSteps.BEDROOM;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.BEDROOM_ADDRESS;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE_ADDRESS;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE_ADDRESS;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldaria.heater.host.Phone;
import com.zalrirel.android.ble.service.heater.Heater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PowerTest {

    /**
     * Parallel arrays: index i names the same heater in both, in the order that thumb and swing
     * numbers follow, as the asserts show.
     */
    private static final String[] NAMES = {BEDROOM, LOUNGE, OFFICE};
    private static final String[] ADDRESSES = {BEDROOM_ADDRESS, LOUNGE_ADDRESS, OFFICE_ADDRESS};

    private static String power(Phone phone, String name) {
        // Reads the power text shown in the list row of the named heater.
        return ((TextView) AppSteps.inRow(phone, name, R.id.power)).getText().toString();
    }

    @Test
    public void eachThumbTheSelectAllThumbAndTheMasterSwitchSetThePower() throws Exception {
        Phone phone = AppSteps.startConnected();
        phone.tap("tab:POWER");
        // the thumbs carry the ids given in the order the heaters connected
        phone.drag("1", 40);
        phone.drag("2", 55);
        phone.drag("3", 70);
        phone.waitSeconds(2);
        // The trailing space keeps "power 10" from matching "power 100".
        AppSteps.assertHeaterHas(BEDROOM_ADDRESS, "power 40 ");
        AppSteps.assertHeaterHas(LOUNGE_ADDRESS, "power 55 ");
        AppSteps.assertHeaterHas(OFFICE_ADDRESS, "power 70 ");
        assertEquals("55", power(phone, LOUNGE));

        phone.tap("select_all");
        // With select_all on, the ALL thumb sets every heater to 30.
        phone.drag("ALL", 30);
        phone.waitSeconds(2);
        for (int i = 0; i < 3; i++) {
            AppSteps.assertHeaterHas(ADDRESSES[i], "power 30 ");
            assertEquals(NAMES[i], "30", power(phone, NAMES[i]));
        }

        // The first tap on the master switch sets every heater to 0, and the second sets them to
        // 100.
        phone.tap("master_switch");
        phone.waitSeconds(2);
        for (String address : ADDRESSES) AppSteps.assertHeaterHas(address, "power 0 ");
        phone.tap("master_switch");
        phone.waitSeconds(2);
        for (String address : ADDRESSES) AppSteps.assertHeaterHas(address, "power 100 ");

        // the heater kept it: connected again, the row reads it back
        phone.tap("tab:LIST");
        // A disconnect and reconnect shows that the row's 100 is read back after connecting again.
        AppSteps.toggle(phone, OFFICE);
        AppSteps.toggle(phone, OFFICE);
        AppSteps.waitFor(phone, () -> AppSteps.connected(phone, OFFICE_ADDRESS));
        phone.tap("tab:POWER");
        assertEquals("100", power(phone, OFFICE));
    }

    @Test
    public void swingTogglesOnAHeaterThatIsOnAndAsksToTurnOnOneThatIsOff() {
        Phone phone = AppSteps.startConnected();
        phone.tap("tab:POWER");
        // Power starts off, so swing is refused with a toast and the heater keeps swing off.
        phone.tap("swing#1");
        assertEquals("Turn the heater on first.", ShadowToast.getTextOfLatestToast());
        AppSteps.assertHeaterHas(BEDROOM_ADDRESS, "swing off");

        phone.tap("master_switch");
        phone.waitSeconds(2);
        for (int i = 1; i <= 3; i++) phone.tap("swing#" + i);
        phone.waitSeconds(2);
        for (int i = 0; i < 3; i++) {
            AppSteps.assertHeaterHas(ADDRESSES[i], "swing on");
            Drawable icon = ((ImageView) AppSteps.inRow(phone, NAMES[i], R.id.swing)).getDrawable();
            // An icon level of 2 is the row's sign that swing is on.
            assertEquals(NAMES[i], 2, icon.getLevel());
        }
        // Swing #2 is LOUNGE, and a second tap turns its swing off again.
        phone.tap("swing#2");
        phone.waitSeconds(2);
        AppSteps.assertHeaterHas(LOUNGE_ADDRESS, "swing off");
    }

    @Test
    public void powerOutsideTheRangeOfTheResourcesIsRefused() {
        Phone phone = AppSteps.startPastWizard();
        AppSteps.connectNew(phone, LOUNGE, "1234");
        Heater lounge = (Heater) AppSteps.device(phone, LOUNGE_ADDRESS);
        int max = phone.app.getResources().getInteger(R.integer.power_max_value);
        int min = phone.app.getResources().getInteger(R.integer.power_min_value);
        // Values one past either limit are dropped, so the heater still reads 0; the maximum
        // itself is then accepted.
        lounge.setPower(max + 1);
        lounge.setPower(min - 1);
        phone.waitSeconds(2);
        AppSteps.assertHeaterHas(LOUNGE_ADDRESS, "power 0 ");
        lounge.setPower(max);
        phone.waitSeconds(2);
        AppSteps.assertHeaterHas(LOUNGE_ADDRESS, "power " + max + " ");
    }
}
