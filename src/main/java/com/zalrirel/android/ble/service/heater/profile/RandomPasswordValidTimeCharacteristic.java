/*
 * Binds the integer characteristic behaviour to the UUID that HeaterService registers as the
 * random password valid time.
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.profile.base.IntCharacteristic;

import java.util.UUID;

public class RandomPasswordValidTimeCharacteristic extends IntCharacteristic {
    public static final UUID sUuid = UUID.fromString("00008d05-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
