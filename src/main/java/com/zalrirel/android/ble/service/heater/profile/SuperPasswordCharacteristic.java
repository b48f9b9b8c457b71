/*
 * Binds the shared password characteristic behaviour to the UUID that HeaterService maps to this
 * class.
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.profile.base.PasswordCharacteristic;

import java.util.UUID;

public class SuperPasswordCharacteristic extends PasswordCharacteristic {
    public static final UUID sUuid = UUID.fromString("00008d07-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
