/*
 * Builds a NewHeater with chosen channel bytes and checks its colour LED: how bytes become a
 * colour and back, how brightness steps, and which preset bytes count as empty.
 */
package com.zalrirel.android.ble.service.generalpowercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Looper;

import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;
import com.zalrirel.android.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the colour LED screens rest on: colour bytes, brightness steps, empty presets. */
@RunWith(RobolectricTestRunner.class)
public class ColorLedTest {

    /** The heater's colour LED (mode at channel 2, red, green, blue after it) showing a colour. */
    private static AbstractW31xDevice.ColorLed ledShowing(int red, int green, int blue) {
        Heater2.NewHeater heater = new Heater2.NewHeater(RuntimeEnvironment.getApplication(),
                "Bedroom heater", "00:11:22:33:44:02", Looper.getMainLooper(), false);
        heater.mChannelValues = new byte[] {0, 0, 0, (byte) red, (byte) green, (byte) blue, 0, 0};
        // ColorLed is an inner class, so it is built through the heater instance.
        AbstractW31xDevice.ColorLed led = heater.new ColorLed(0, 2);
        // The LED takes its colour from the channel bytes only when refreshed, so this call must
        // come after setting them.
        led.refreshValue();
        return led;
    }

    @Test
    public void colourBytesBecomeTheColourAndGoBackUnchanged() {
        AbstractW31xDevice.ColorLed led = ledShowing(0xFF, 0x80, 0x01);

        assertEquals(Color.rgb(0xFF, 0x80, 0x01), led.getColor());
        // The change takes a mode byte, 61 here, and the colour. Its data starts at channel 2 with
        // the mode, then red, green and blue unchanged.
        AbstractPowerControlDevice.AbstractColorLed.Change change = led.new Change(led, 61, led.getColor());
        assertEquals(2, change.getStartIndex());
        assertArrayEquals(new byte[] {61, (byte) 0xFF, (byte) 0x80, 0x01}, change.getData());
    }

    @Test
    public void brightnessStepsByATenthAndStopsAtItsLimits() {
        AbstractW31xDevice.ColorLed full = ledShowing(0x80, 0xFF, 0);
        // Brightness is the largest component over 255. At 0xFF it is already 1, so a step up
        // stays at 1.
        assertEquals(1f, full.new BrightnessChange(full, true).getNextBrightness(), 0f);
        // A step down scales each component by 0.9 without rounding up: 0x80 gives 115.2, which
        // becomes 0x73, and 0xFF gives 229.5, which becomes 0xE5.
        assertEquals(Color.rgb(0x73, 0xE5, 0), full.new BrightnessChange(full, false).getColorChange().mColor);

        AbstractW31xDevice.ColorLed dim = ledShowing(0x0C, 0x19, 0);
        // At 0x19 / 255, about 0.098, the brightness is below one step. A step down leaves it
        // unchanged, while a step up adds 0.1.
        assertEquals(0x19 / 255f, dim.new BrightnessChange(dim, false).getNextBrightness(), 1e-6f);
        assertEquals(0x19 / 255f + 0.1f, dim.new BrightnessChange(dim, true).getNextBrightness(), 1e-6f);
    }

    @Test
    public void aPresetOfAll0xFFIsEmpty() {
        assertTrue(Utils.isAll0xFF(new byte[] {-1, -1, -1, -1}));
        assertFalse(Utils.isAll0xFF(new byte[] {-1, -1, 0, -1}));
        // null also counts as all 0xFF, so a missing preset is treated as empty.
        assertTrue(Utils.isAll0xFF(null));
    }
}
