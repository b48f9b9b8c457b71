// Part of the phone stand-in (the host): the air between the phone and the stand-in heaters.
// Each second of the phone's clock every heater in range advertises to the LE scans that run,
// and its own clock ticks. It also turns the phone's Bluetooth on and off, as its settings do.
package com.raldaria.heater.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class Radio {

    private static final long SECOND = 1000;
    private static final List<StandInHeater> sHeaters = new ArrayList<>();
    private static Handler sHandler;

    private Radio() {
    }

    /** A new phone: no heater yet (each test or session starts from here). */
    static void reset() {
        sHeaters.clear();
        sHandler = null;
    }

    /** One heater of each generation in range, as the start command has them. */
    public static void putOneOfEachInRange() {
        add(new StandInHeater1("00:11:22:33:44:01", "Lounge heater"));
        add(new StandInHeater2("00:11:22:33:44:02", "Bedroom heater"));
        add(new StandInHeater3("00:11:22:33:44:03", "Office heater"));
    }

    /** Puts a heater in the air; the radio starts with the first one. */
    public static <T extends StandInHeater> T add(T heater) {
        sHeaters.add(heater);
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
            sHandler.postDelayed(Radio::second, SECOND);
        }
        return heater;
    }

    /** Takes a heater out of the air for good. */
    public static void remove(StandInHeater heater) {
        heater.setNear(false);
        sHeaters.remove(heater);
    }

    public static List<StandInHeater> heaters() {
        return sHeaters;
    }

    public static StandInHeater heaterAt(String address) {
        for (StandInHeater heater : sHeaters) {
            if (heater.address.equalsIgnoreCase(address)) return heater;
        }
        return null;
    }

    private static void second() {
        for (StandInHeater heater : new ArrayList<>(sHeaters)) {
            heater.tick();
            heater.advertise();
        }
        sHandler.postDelayed(Radio::second, SECOND);
    }

    /** The phone's Bluetooth switch: links drop when it goes off. */
    public static void setBluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!on) {
            for (StandInHeater heater : sHeaters) heater.dropLink();
        }
        shadowOf(adapter).setEnabled(on);
        // Only one broadcast goes out, straight between STATE_OFF and STATE_ON; a real adapter
        // also passes through STATE_TURNING_ON or STATE_TURNING_OFF, each with its own broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, on ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }
}
