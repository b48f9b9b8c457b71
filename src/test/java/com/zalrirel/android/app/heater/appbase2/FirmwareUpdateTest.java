/*
 * Each test connects a single heater through connectWithNewPassword, which sets mPhone for
 * lastToast, openFirmwareUpdate and version, so it has to run first. An update is judged by the
 * version line before and after, the progress value partway through, the result dialog, and
 * whether the update button is still enabled. The Heater3 test makes the heater reject the image,
 * checks the failure and the list's update-mode warning, then turns rejection off and updates
 * again.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.StandInHeater;
import com.raldaria.heater.host.StandInHeater2;
import com.raldaria.heater.host.StandInHeater3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Settings, Firmware update: OAD for a Heater2, the bootloader update for a Heater3. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * Null until connectWithNewPassword runs.
     */
    private Phone mPhone;

    /** A first run, then the one heater in range is connected with a new password. */
    private void connectWithNewPassword(StandInHeater heater) {
        mPhone = AppSteps.startPastWizard(heater);
        AppSteps.connectNew(mPhone, heater.getName(), AppSteps.PASSWORD);
        // These 3 seconds let the update-available toast appear before lastToast reads it.
        mPhone.waitSeconds(3);
    }

    private String lastToast() {
        List<Toast> toasts = shadowOf(mPhone.app).getShownToasts();
        // Returns the text of the last toast shown so far, or null if there was none.
        return toasts.isEmpty() ? null : Phone.textOf(toasts.get(toasts.size() - 1)).toString();
    }

    private void openFirmwareUpdate() {
        mPhone.tap("tab:SETTING");
        mPhone.tap("Firmware update");
    }

    private String version() {
        return ((TextView) mPhone.find("update_version")).getText().toString();
    }

    @Test
    public void oadUpdateOfAHeater2() {
        connectWithNewPassword(new StandInHeater2("00:11:22:33:44:02", "Bedroom heater"));
        assertEquals("A firmware update is available for Bedroom heater.", lastToast());

        openFirmwareUpdate();
        assertEquals("Hardware 5.0, firmware 3.0, software 4.1", version());
        mPhone.tap("button_update");
        mPhone.waitSeconds(1);
        int progress = ((ProgressBar) mPhone.find("firmware_update_progress_bar")).getProgress();
        // One second into the update, progress must be strictly between 0 and 100, meaning the
        // transfer has started but not finished.
        assertTrue("progress " + progress, progress > 0 && progress < 100);
        mPhone.waitSeconds(5);
        mPhone.find("Firmware updated.");
        mPhone.tap("OK");

        // the heater restarted on the new image; the app reconnects and asks for the password
        mPhone.waitSeconds(5);
        mPhone.type("password", AppSteps.PASSWORD);
        mPhone.tap("OK");
        mPhone.waitSeconds(8);
        assertEquals("Hardware 5.0, firmware 3.1, software 4.1", version());
        assertFalse(mPhone.find("button_update").isEnabled());
    }

    @Test
    public void bootloaderUpdateOfAHeater3FailsOnARejectedRowThenForcedFromOtaMode() {
        StandInHeater3 heater = new StandInHeater3("00:11:22:33:44:03", "Office heater");
        connectWithNewPassword(heater);
        assertEquals("A firmware update is available for Office heater.", lastToast());

        // The rejected update fails and leaves the heater in update mode, which the list reports
        // through its warning.
        heater.setRejectsFirmware(true);
        openFirmwareUpdate();
        mPhone.tap("button_update");
        mPhone.waitSeconds(8);
        mPhone.find("The firmware update failed.");
        mPhone.tap("OK");
        mPhone.tap("back");
        mPhone.tap("tab:LIST");
        mPhone.tap("warning");
        mPhone.find("This heater is in update mode. Please update its firmware.");
        mPhone.tap("OK");

        // The retry goes through the same route with rejection off; unlike the Heater2 case, no
        // password is typed before the version is read.
        heater.setRejectsFirmware(false);
        openFirmwareUpdate();
        mPhone.tap("button_update");
        mPhone.waitSeconds(8);
        mPhone.find("Firmware updated.");
        mPhone.tap("OK");
        mPhone.waitSeconds(5);
        assertEquals("Hardware 8.1, firmware 3.6, software 3.6", version());
        assertFalse(mPhone.find("button_update").isEnabled());
    }
}
