/*
 * Identifies the update characteristic by its fixed UUID. Its parse() is empty, so values it
 * receives are not decoded by this class.
 */
package com.zalrirel.android.ble.service.w31x.w318.profile.service.ota;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;

import java.util.UUID;

public class UpdateCharacteristic extends AbstractCharacteristic {

    public static final UUID sUuid = UUID.fromString("00060001-f8ce-11e4-abf4-0002a5d5c51b");

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    @Override
    protected void parse() {
    }
}
