/*
 * Robolectric tests drive the app through a Phone object by tapping, touching and typing on views
 * found by id or text. They then check the state of the heater object the app connects to. Each
 * test uses AppSteps to get past the wizard and connect with the shared password, then works the
 * colour tab. Helpers compare the heater's channel bytes with an expected mode and colour, and
 * read preset swatches and labels back from the views. Waits after actions give the app time to
 * write to the heater before the asserts read it.
 */
package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.StandInHeater2;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.BasicInformationCharacteristic;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColourLedTest {

    /**
     * Channel byte 2 holds the mode and bytes 3 to 5 hold red, green and blue. Each expected value
     * is cast to byte, so a red part of 255 becomes -1, matching the signed bytes from channels().
     */
    private static void assertLed(StandInHeater2 heater, int mode, int color) {
        byte[] channels = heater.channels();
        assertArrayEquals(new byte[] {(byte) mode, (byte) Color.red(color), (byte) Color.green(color),
                (byte) Color.blue(color)}, new byte[] {channels[2], channels[3], channels[4], channels[5]});
    }

    private static int swatch(Phone phone, String icon) {
        // The icon's drawable must be a LayerDrawable with a GradientDrawable in the R.id.color
        // layer, or the casts throw ClassCastException. The default colour of that layer's colour
        // list counts as the swatch colour.
        LayerDrawable drawable = (LayerDrawable) ((ImageView) phone.find(icon)).getDrawable();
        return ((GradientDrawable) drawable.findDrawableByLayerId(R.id.color)).getColor().getDefaultColor();
    }

    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void lightColourModesAndPresetsFromTheColourTab() {
        StandInHeater2 heater = new StandInHeater2("00:11:22:33:44:02", "Bedroom heater");
        Phone phone = AppSteps.startPastWizard(heater);
        AppSteps.connectNew(phone, "Bedroom heater", AppSteps.PASSWORD);

        phone.tap("tab:COLOUR");
        assertEquals("Bedroom heater", text(phone, "name"));
        phone.tap("switch_light");
        phone.waitSeconds(2);
        assertLed(heater, 112, Color.BLACK);

        // The asserts that follow expect pure red from a touch at 390, 200 in the picker
        // background.
        phone.tap("pick_color");
        phone.touch("color_picker_background", 390, 200);
        phone.waitSeconds(2);
        assertLed(heater, 0, Color.RED);
        phone.tap("smooth");
        phone.waitSeconds(2);
        assertLed(heater, 61, Color.RED);
        phone.tap("beat");
        phone.waitSeconds(2);
        assertLed(heater, 112, Color.RED);
        phone.tap("led_on_off");
        phone.waitSeconds(2);
        assertLed(heater, 0, Color.BLACK);

        phone.touch("color_picker_background", 390, 200);
        phone.waitSeconds(2);
        phone.tap("save");
        // Choosing Preset 2 stores into heater preset slot 1, so slots on the heater are
        // zero-based while the labels start at 1.
        phone.tap("preset_index");
        phone.tap("Preset 2");
        phone.type("preset_name", "Red");
        phone.tap("OK");
        phone.waitSeconds(2);
        assertArrayEquals(heater.channels(), heater.preset(1));
        assertEquals("Red", heater.presetName(1));
        phone.touch("color_picker_background", 10, 200);
        phone.waitSeconds(2);
        // With no index chosen, this save lands in slot 0, which later shows as cyan from the
        // touch at 10, 200.
        phone.tap("save");
        phone.type("preset_name", "Sky");
        phone.tap("OK");
        phone.waitSeconds(2);

        phone.tap("preset");
        phone.tap("preset_2_icon");
        phone.waitSeconds(2);
        assertLed(heater, 0, Color.RED);
        phone.tap("modify_icon");
        phone.tap("preset_1_icon");
        phone.type("name", "Ice");
        phone.tap("OK");
        phone.waitSeconds(2);
        assertEquals("Ice", heater.presetName(0));
        phone.tap("preset_2_delete");
        phone.waitSeconds(2);
        // A deleted preset has all eight of its bytes set to -1 (0xFF), and the view falls back to
        // the default label and a swatch colour of 0.
        assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1}, heater.preset(1));
        assertEquals("Preset 2", text(phone, "preset_2_text"));
        assertEquals(0, swatch(phone, "preset_2_icon"));

        // Switching the connection off and on forces a new connection and password entry, so the
        // checks below see the preset names and swatches after reconnecting.
        phone.tap("cancel");
        phone.tap("tab:LIST");
        phone.tap("connect_switch");
        phone.waitSeconds(3);
        phone.tap("connect_switch");
        phone.waitSeconds(5);
        phone.type("password", AppSteps.PASSWORD);
        phone.tap("OK");
        phone.waitSeconds(5);
        phone.tap("tab:COLOUR");
        phone.tap("pick_color");
        phone.tap("preset");
        assertEquals("Ice", text(phone, "preset_1_text"));
        assertEquals(Color.CYAN, swatch(phone, "preset_1_icon"));
        assertEquals("Preset 2", text(phone, "preset_2_text"));
        phone.tap("preset_2_icon");
        phone.waitSeconds(2);
        assertLed(heater, 0, Color.RED);
    }

    @Test
    public void presetsOfAHeaterThatKeepsNoPresetNamesAreSavedAndRenamed() {
        // Only reads of the basic-information characteristic are changed; every other UUID goes to
        // the superclass.
        StandInHeater2 heater = new StandInHeater2(AppSteps.BEDROOM_ADDRESS, AppSteps.BEDROOM) {
            @Override
            protected byte[] read(UUID uuid) {
                // Eight presets, but no preset name slots: the app reads no names.
                return BasicInformationCharacteristic.sUuid.equals(uuid)
                        ? new byte[] {1, 0, 8, 8, 0, 1, 16, 0, 0, 0, 0, 0} : super.read(uuid);
            }
        };
        Phone phone = AppSteps.startPastWizard(heater);
        AppSteps.connectNew(phone, AppSteps.BEDROOM, AppSteps.PASSWORD);
        phone.tap("tab:COLOUR");
        phone.tap("pick_color");
        phone.touch("color_picker_background", 390, 200);
        phone.waitSeconds(2);
        phone.tap("save");
        phone.type("preset_name", "Red");
        phone.tap("OK");
        phone.waitSeconds(2);
        // The name still reaches slot 0 even though the app reads no names from this heater.
        assertEquals("Red", heater.presetName(0));

        // Started again, the app knows no name for the preset that is set up.
        phone.restart();
        phone.waitSeconds(4);
        AppSteps.waitForPasswordDialog(phone, "password");
        phone.type("password", AppSteps.PASSWORD);
        phone.tap("OK");
        phone.waitSeconds(5);
        phone.tap("tab:COLOUR");
        phone.tap("pick_color");
        phone.tap("preset");
        // Renaming has to work without any name known for the preset, and the assert on slot 0
        // confirms it.
        phone.tap("modify_icon");
        phone.tap("preset_1_icon");
        phone.type("name", "Ice");
        phone.tap("OK");
        phone.waitSeconds(2);
        assertEquals("Ice", heater.presetName(0));
    }
}
