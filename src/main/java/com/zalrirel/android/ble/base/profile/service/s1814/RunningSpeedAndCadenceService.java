/*
 * Describes the running speed and cadence service by UUID only. It registers no characteristic
 * classes.
 */
package com.zalrirel.android.ble.base.profile.service.s1814;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

public class RunningSpeedAndCadenceService extends AbstractService {

    public static final UUID sUuid =
            UUID.fromString("00001814-0000-1000-8000-00805F9B34FB");

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
