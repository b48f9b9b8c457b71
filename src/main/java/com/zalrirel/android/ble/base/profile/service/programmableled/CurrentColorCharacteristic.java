/*
 * Ties the current color characteristic to its fixed UUID; parse is empty, so no fields are
 * derived from its value.
 */
package com.zalrirel.android.ble.base.profile.service.programmableled;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;

import java.util.UUID;

public class CurrentColorCharacteristic extends AbstractCharacteristic {
    public static final UUID sUuid = UUID.fromString("0001E106-A37D-E411-BEDB-50ED7800A5A5");

    @Override
    protected void parse() {
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
