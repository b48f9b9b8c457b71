/*
 * Drives the timer tab and the automatic timer setting and checks what each heater generation
 * stores. A clock time picked in a row becomes a countdown: the first generation holds it in
 * minutes, the others in seconds or, when configured, in quarter-minute steps. The row shows what
 * is left as hours and minutes. Values above the resource maximums are refused with a toast, and
 * the automatic timer switch flips one config bit. Every test stores its phone in mPhone so the
 * teardown can stop it.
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

import android.widget.Switch;
import android.widget.TextView;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.Radio;
import com.raldaria.heater.host.StandInHeater2;
import com.zalrirel.android.ble.service.heater.Heater;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * Every test must set this field, since endTheApp calls stop on it and would fail on null.
     */
    private Phone mPhone;

    /** The app counts a running countdown on a thread of its own, which would outlive the test. */
    @After
    public void endTheApp() {
        // Stops the app so its countdown thread does not run past this test.
        mPhone.stop();
    }

    /** The number the heater's state shows after the word, e.g. "timer 5400 s". */
    private static int count(String address, String word) {
        // The whole state text is the assertion message, so a missing word shows what the heater
        // held instead.
        Matcher m = Pattern.compile(word + " (\\d+)").matcher(AppSteps.heater(address));
        assertTrue(AppSteps.heater(address), m.find());
        return Integer.parseInt(m.group(1));
    }

    private static String timerText(Phone phone, String name) {
        return ((TextView) AppSteps.inRow(phone, name, R.id.timer_text)).getText().toString();
    }

    /** Switches the row's timer on and picks the clock time 90 minutes from now. */
    private static void pickNinetyMinutes(Phone phone, String name) {
        // idle lets the click open the time picker before a time is set on it.
        AppSteps.inRow(phone, name, R.id.timer_switch).performClick();
        phone.idle();
        // The target comes from the current clock with seconds dropped, so the heater may get 89
        // minutes and some seconds rather than 90. The tests allow for this.
        Calendar in90 = Calendar.getInstance();
        in90.add(Calendar.MINUTE, 90);
        phone.time(in90.get(Calendar.HOUR_OF_DAY), in90.get(Calendar.MINUTE));
        phone.tap("OK");
        phone.waitSeconds(2);
    }

    @Test
    public void aClockTimeFromThePickerReachesEachHeaterAsACountdownThatRunsAndIsCleared() {
        Phone phone = mPhone = AppSteps.startConnected();
        phone.tap("tab:POWER");
        phone.tap("master_switch");
        phone.waitSeconds(2);
        phone.tap("tab:TIMER");
        for (String name : new String[] {BEDROOM, LOUNGE, OFFICE}) pickNinetyMinutes(phone, name);

        // 90 minutes, or 89 if the clock's minute turned while picking: the first generation
        // counts minutes, the others seconds
        int minutes = count(LOUNGE_ADDRESS, "countdown");
        // minutes is taken from the lounge heater's countdown, read by count.
        assertTrue(AppSteps.heater(LOUNGE_ADDRESS), minutes == 90 || minutes == 89);
        for (String address : new String[] {BEDROOM_ADDRESS, OFFICE_ADDRESS}) {
            int seconds = count(address, "timer");
            // The seconds must be above 89 * 60 - 30 = 5310 and at most 90 * 60 = 5400. This
            // leaves room for the dropped seconds and the time spent picking.
            assertTrue(AppSteps.heater(address), seconds > 89 * 60 - 30 && seconds <= 90 * 60);
        }
        // 90 minutes shows as "1 h 30 min"; minutes - 60 works for the 89-or-90 counts possible
        // here.
        String shown = "1 h " + (minutes - 60) + " min";
        assertEquals(shown, timerText(phone, LOUNGE));

        // the heater heats and counts down; the row follows
        phone.waitSeconds(61);
        // After 61 seconds a minute-counting heater is down by exactly one, and the row follows,
        // for example to "1 h 29 min" from 90.
        assertEquals(minutes - 1, count(LOUNGE_ADDRESS, "countdown"));
        assertEquals("1 h " + (minutes - 61) + " min", timerText(phone, LOUNGE));

        for (String name : new String[] {BEDROOM, LOUNGE, OFFICE}) {
            // A second click on each switch turns its timer off. That clears the count to 0 and
            // empties the row's text.
            AppSteps.inRow(phone, name, R.id.timer_switch).performClick();
            phone.waitSeconds(2);
        }
        assertEquals(0, count(LOUNGE_ADDRESS, "countdown"));
        assertEquals(0, count(BEDROOM_ADDRESS, "timer"));
        assertEquals(0, count(OFFICE_ADDRESS, "timer"));
        assertEquals("", timerText(phone, OFFICE));
    }

    @Test
    public void theAutomaticTimerSwitchesTheSettingOfTheHeatersThatOfferIt() {
        Phone phone = mPhone = AppSteps.startConnected();
        phone.tap("tab:SETTING");
        phone.tap("Automatic timer");
        // only the second generation on hardware 5.0 offers it
        assertFalse(AppSteps.listed(phone, LOUNGE));
        assertFalse(AppSteps.listed(phone, OFFICE));
        // Only the bedroom heater has a row on this page; listed is false for the other two.
        Switch automatic = (Switch) AppSteps.inRow(phone, BEDROOM, R.id.automatic_timer_switch);
        automatic.performClick();
        phone.waitSeconds(2);
        // Bit 0x02 of config byte 3 holds the automatic timer, and the device object must report
        // it as on too.
        assertEquals(0x02, AppSteps.config(BEDROOM_ADDRESS)[3] & 0x02);
        assertTrue(((Heater) AppSteps.device(phone, BEDROOM_ADDRESS)).isAutomaticTimerOn());
        automatic.performClick();
        phone.waitSeconds(2);
        assertEquals(0, AppSteps.config(BEDROOM_ADDRESS)[3] & 0x02);
    }

    @Test
    public void countdownsOutsideTheRangesOfTheResourcesAreRefused() {
        Phone phone = mPhone = AppSteps.startConnected();
        phone.tap("tab:TIMER");
        Heater lounge = (Heater) AppSteps.device(phone, LOUNGE_ADDRESS);
        Heater bedroom = (Heater) AppSteps.device(phone, BEDROOM_ADDRESS);
        // The limits are read from the app's integer resources, so the test checks against the
        // values the app itself uses.
        int max = phone.app.getResources().getInteger(R.integer.countdown_minutes_max_value);
        int max2 = phone.app.getResources().getInteger(R.integer.heater2_countdown_minutes_max_value);

        // One second over each maximum is refused, so both counts stay at 0.
        lounge.setHeaterTimerSeconds(max * 60 + 1);
        bedroom.setHeaterTimerSeconds(max2 * 60 + 1);
        phone.waitSeconds(2);
        assertEquals(0, count(LOUNGE_ADDRESS, "countdown"));
        assertEquals(0, count(BEDROOM_ADDRESS, "timer"));
        // The toast gives the second generation's maximum in whole hours, using integer division
        // of max2 by 60.
        assertEquals("The timer can be set to at most " + max2 / 60 + " hours.", ShadowToast.getTextOfLatestToast());

        lounge.setHeaterTimerSeconds(max * 60);
        bedroom.setHeaterTimerSeconds(max2 * 60);
        phone.waitSeconds(2);
        assertEquals(max, count(LOUNGE_ADDRESS, "countdown"));
        // At its maximum the first generation holds exactly max minutes. The second counts in
        // seconds and may already have run down a little, hence the 5-second allowance.
        assertTrue(AppSteps.heater(BEDROOM_ADDRESS), count(BEDROOM_ADDRESS, "timer") > max2 * 60 - 5);
    }

    @Test
    public void theCountdownGoesInTheHeatersUnitMinutesOrQuarterMinutes() {
        Phone phone = mPhone = AppSteps.startPastWizard();
        // a second-generation heater set to count in 15-second steps
        Radio.add(new StandInHeater2("00:11:22:33:44:04", "Hall heater") {
            {
                // Bit 0x08 set in both config bytes 3 and 4 makes this heater count in 15-second
                // steps.
                mConfig[3] |= 0x08;
                mConfig[4] |= 0x08;
            }
        });
        // Eight seconds let the scan pick up the added heater before connecting to it.
        phone.waitSeconds(8);
        AppSteps.connectNew(phone, "Hall heater", "1234");
        AppSteps.connectNew(phone, LOUNGE, "1234");

        // the first generation takes whole minutes, rounded up, and reads them back as seconds
        Heater lounge = (Heater) AppSteps.device(phone, LOUNGE_ADDRESS);
        // 61 seconds is a little over one minute, so it rounds up to 2 minutes and reads back as
        // 120 seconds.
        lounge.setHeaterTimerSeconds(61);
        phone.waitSeconds(2);
        assertEquals(2, count(LOUNGE_ADDRESS, "countdown"));
        assertEquals(120, lounge.getHeaterTimerSeconds());

        phone.tap("tab:POWER");
        phone.tap("master_switch");
        phone.waitSeconds(2);
        phone.tap("tab:TIMER");
        pickNinetyMinutes(phone, "Hall heater");
        int steps = count("00:11:22:33:44:04", "timer");
        // In quarter-minute steps, 90 minutes is 360 and 89 minutes is 356. steps / 4 turns the
        // count back into minutes for the row text.
        assertTrue(AppSteps.heater("00:11:22:33:44:04"), steps == 90 * 4 || steps == 89 * 4);
        assertEquals("1 h " + (steps / 4 - 60) + " min", timerText(phone, "Hall heater"));
    }
}
