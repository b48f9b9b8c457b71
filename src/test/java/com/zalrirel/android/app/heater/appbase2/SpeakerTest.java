/*
 * Drives the speaker dialog opened from a row on the power tab and checks the bytes the heaters
 * receive. Speaker and pairing are flag bits in channel 0 and the volume is in channel 6, and one
 * tap opens the system Bluetooth settings. The second test connects two heaters of different
 * speaker types and checks that each volume bar has the maximum and the byte offset of its type.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.widget.SeekBar;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.StandInHeater2;
import com.raldaria.heater.host.StandInHeater3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeakerTest {

    /**
     * Flag bits within channel 0: SPEAKER marks the speaker as on, PAIRING marks pairing mode.
     */
    private static final int SPEAKER = 0b010;
    private static final int PAIRING = 0b100;

    @Test
    public void speakerPairingVolumeAndBluetoothSettingsFromThePowerRow() throws Exception {
        StandInHeater2 heater = new StandInHeater2("00:11:22:33:44:02", "Bedroom heater");
        Phone phone = AppSteps.startPastWizard(heater);
        AppSteps.connectNew(phone, "Bedroom heater", AppSteps.PASSWORD);

        phone.tap("tab:POWER");
        phone.tap("btn_music");
        phone.tap("pairing");
        phone.waitSeconds(2);
        // Pairing tapped while the speaker is off leaves channel 0 at 0, so pairing only reaches
        // the heater once the speaker is on.
        assertEquals(0, heater.channels()[0]);
        phone.tap("music_on_off");
        phone.waitSeconds(2);
        assertEquals(SPEAKER, heater.channels()[0]);
        phone.tap("pairing");
        phone.waitSeconds(2);
        assertEquals(SPEAKER | PAIRING, heater.channels()[0]);
        phone.seek("volume_seekbar", 30);
        phone.waitSeconds(2);
        // Type one sends the volume with an offset of 48, so bar value 30 becomes 78.
        assertEquals(48 + 30, heater.channels()[6]);
        phone.tap("click_here");
        // Robolectric records the started activity instead of launching it, so its action can be
        // read back.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(phone.app).getNextStartedActivity().getAction());
        phone.tap("music_on_off");
        phone.waitSeconds(2);
        // Only the speaker bit is checked after switching off; the pairing bit is not asserted.
        assertEquals(0, heater.channels()[0] & SPEAKER);
    }

    /** Opens a row's speaker dialog, lets go of its volume bar at the value, closes it: the bar's maximum. */
    private static int seekVolume(Phone phone, String musicButton, int value) throws Exception {
        // Reads the maximum before seeking, then waits so the write reaches the heater before the
        // dialog closes.
        phone.tap(musicButton);
        int max = ((SeekBar) phone.find("volume_seekbar")).getMax();
        phone.seek("volume_seekbar", value);
        phone.waitSeconds(2);
        phone.tap("cancel_dialog");
        return max;
    }

    /** Type 1 (most hardware) takes 48..84 as 0..36 on the bar, type 2 (hardware 8.2, 8.3, 4.2) 0..15. */
    @Test
    public void volumeKeepsToTheDeviceRangeOfEachSpeakerType() throws Exception {
        StandInHeater2 typeOne = new StandInHeater2("00:11:22:33:44:02", "Bedroom heater");
        StandInHeater3 typeTwo = new StandInHeater3("00:11:22:33:44:04", "Study heater") {
            {
                // A hardware version of 8.2, set in the instance initializer, puts this heater in
                // the second speaker type.
                mHardwareVersion = 8.2f;
            }
        };
        Phone phone = AppSteps.startPastWizard(typeOne, typeTwo);
        AppSteps.connectNew(phone, "Bedroom heater", AppSteps.PASSWORD);
        AppSteps.connectNew(phone, "Study heater", AppSteps.PASSWORD);
        phone.tap("tab:POWER");

        // On type one, bar 0 gives 48 + 0, and the returned 36 is the bar's maximum.
        assertEquals(36, seekVolume(phone, "btn_music#1", 0));
        assertEquals(48, typeOne.channels()[6]);
        // Releasing at 0 a second time keeps the byte at 48.
        seekVolume(phone, "btn_music#1", 0);
        assertEquals(48, typeOne.channels()[6]);
        // Type two has no offset: bar value 15, which is also its maximum, reaches channel 6 as
        // 15.
        assertEquals(15, seekVolume(phone, "btn_music#2", 15));
        assertEquals(15, typeTwo.channels()[6]);
    }
}
