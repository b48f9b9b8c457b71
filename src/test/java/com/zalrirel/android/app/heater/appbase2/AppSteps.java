package com.zalrirel.android.app.heater.appbase2;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.Radio;
import com.raldaria.heater.host.StandInHeater;
import com.raldaria.heater.host.StandInHeater2;
import com.zalrirel.android.ble.base.device.BleDevice;

import java.util.function.BooleanSupplier;

/** The steps a person takes again and again, shared by the tests. */
final class AppSteps {

    static final String LOUNGE = "Lounge heater";
    static final String BEDROOM = "Bedroom heater";
    static final String OFFICE = "Office heater";
    static final String PASSWORD = "1234";
    static final String LOUNGE_ADDRESS = "00:11:22:33:44:01";
    static final String BEDROOM_ADDRESS = "00:11:22:33:44:02";
    static final String OFFICE_ADDRESS = "00:11:22:33:44:03";

    private AppSteps() {
    }

    /**
     * Bluetooth on, these heaters near (one of each generation if none is given), the app
     * started for the first time.
     */
    static Phone startWithHeaters(StandInHeater... inRange) {
        Phone phone = new Phone(System.out);
        Radio.setBluetooth(true);
        // With no heaters given, one heater of each generation is put in range.
        if (inRange.length == 0) Radio.putOneOfEachInRange();
        for (StandInHeater heater : inRange) Radio.add(heater);
        phone.start();
        // Four seconds of virtual time run after the start before the phone is handed back.
        phone.waitSeconds(4);
        return phone;
    }

    /** Through the first-run hints and the permission request, to the heater list. */
    static Phone startPastWizard(StandInHeater... inRange) {
        Phone phone = startWithHeaters(inRange);
        // Five taps go through the wizard hints, then OK answers the permission explanation and
        // grant gives the permission.
        for (int i = 0; i < 5; i++) phone.tap("layout_wizard");
        phone.tap("OK");
        phone.grant();
        phone.waitSeconds(3);
        phone.tap("tab:LIST");
        return phone;
    }

    /** The LIST row of the heater with that name, or null. */
    static View row(Phone phone, String name) {
        // A heater row is recognised by its connect switch.
        return row(phone, name, R.id.connect_switch);
    }

    /** The list row that shows the heater's name and a view with that id, or null. */
    static View row(Phone phone, String name, int id) {
        View view = phone.find(name);
        // Climbs from the name's view until its parent holds a view with that id, so the smallest
        // ancestor holding both is returned. For example, a name label and a switch in one row
        // layout give that row.
        while (view.getParent() instanceof View && ((View) view.getParent()).findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return (View) view.getParent();
    }

    /** The view with that id in the list row that shows the heater's name. */
    static View inRow(Phone phone, String name, int id) {
        return row(phone, name, id).findViewById(id);
    }

    /** What the stand-in heater at that address keeps, as the start command's "heaters" shows it. */
    static String heater(String address) {
        return Radio.heaterAt(address).describe();
    }

    /** Fails unless what the stand-in heater keeps includes that text, e.g. "power 40 ". */
    static void assertHeaterHas(String address, String text) {
        // The full description serves as the failure message.
        assertTrue(heater(address), heater(address).contains(text));
    }

    /** The config bytes a second- or third-generation stand-in heater keeps. */
    static byte[] config(String address) {
        return ((StandInHeater2) Radio.heaterAt(address)).config();
    }

    /** Taps the heater's switch in the LIST tab. */
    static void toggle(Phone phone, String name) {
        row(phone, name).findViewById(R.id.connect_switch).performClick();
        phone.waitSeconds(1);
    }

    /** Lets the clock run until the condition holds, for a minute at most. */
    static void waitFor(Phone phone, BooleanSupplier condition) {
        // Up to 120 half-second steps make one minute at most. On time-out it returns without
        // failing, leaving the caller's assert to report it.
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) phone.waitSeconds(0.5);
    }

    /** Lets the clock run until the app asks for a password (field "password" or "new_password"). */
    static void waitForPasswordDialog(Phone phone, String field) {
        // The field name is matched with two spaces on each side, so waiting for "password" is not
        // satisfied by "new_password".
        waitFor(phone, () -> phone.screen().contains("  " + field + "  "));
    }

    /** Connects a heater met for the first time, giving it a new password. */
    static void connectNew(Phone phone, String name, String password) {
        toggle(phone, name);
        // A heater met for the first time asks for a new password, typed twice.
        waitForPasswordDialog(phone, "new_password");
        phone.type("new_password", password);
        phone.type("new_password_confirm", password);
        phone.tap("OK");
        phone.waitSeconds(5);
    }

    /** Past the first-run hints, the three heaters connected in this order with password 1234. */
    static Phone startConnected() {
        Phone phone = startPastWizard();
        for (String name : new String[] {BEDROOM, LOUNGE, OFFICE}) connectNew(phone, name, "1234");
        return phone;
    }

    static boolean listed(Phone phone, String name) {
        // A listed name appears in the screen text in double quotes, so the name inside other text
        // does not count.
        return phone.screen().contains("\"" + name + "\"");
    }

    /** The app's device at that address (HeaterService's map), or null. */
    static BleDevice device(Phone phone, String address) {
        // The first device in the service's list with that address is returned.
        for (BleDevice device : phone.service().getDeviceList()) {
            if (device.getAddress().equals(address)) return device;
        }
        return null;
    }

    static boolean connected(Phone phone, String address) {
        BleDevice device = device(phone, address);
        // A device missing from the list counts as not connected.
        return device != null && device.getState() == BleDevice.State.CONNECTED;
    }
}
