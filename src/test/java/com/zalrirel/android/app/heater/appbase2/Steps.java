package com.zalrirel.android.app.heater.appbase2;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.Radio;
import com.raldaria.heater.host.StandInHeater;

/** Steps several tests share: a first run to the main tabs, then connecting a new heater. */
final class Steps {

    static final String PASSWORD = "1234";

    private Steps() {
    }

    /** The app's first run with these heaters in range: the wizard, then Bluetooth allowed. */
    static Phone firstRun(StandInHeater... inRange) {
        Phone phone = new Phone(System.out);
        Radio.setBluetooth(true);
        for (StandInHeater heater : inRange) Radio.add(heater);
        phone.start();
        phone.waitSeconds(4);
        for (int i = 0; i < 5; i++) phone.tap("layout_wizard");
        phone.tap("OK");
        phone.grant();
        phone.waitSeconds(3);
        return phone;
    }

    /** Switches on the connection of the n-th heater of the list and gives it a password. */
    static void connectNew(Phone phone, int row) {
        phone.tap("tab:LIST");
        phone.tap("connect_switch#" + row);
        phone.waitSeconds(5);
        phone.type("new_password", PASSWORD);
        phone.type("new_password_confirm", PASSWORD);
        phone.tap("OK");
        phone.waitSeconds(5);
    }
}
