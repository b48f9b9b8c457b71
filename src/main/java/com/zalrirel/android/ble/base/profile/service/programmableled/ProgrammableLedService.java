/*
 * Describes the programmable LED service by its UUID. It registers its six characteristic classes
 * in the class map inherited from AbstractService, with each class keyed by the UUID that class
 * declares.
 */
package com.zalrirel.android.ble.base.profile.service.programmableled;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

public class ProgrammableLedService extends AbstractService {
    public static final UUID sUuid = UUID.fromString("0001E100-A37D-E411-BEDB-50ED7800A5A5");

    public ProgrammableLedService() {
        // Filling the map in the constructor means each instance has all six entries before any
        // other method runs.
        initCharacteristicMap();
    }

    /**
     * Each key is taken from the class's own sUuid constant, so map keys and getUuid results
     * cannot drift apart.
     */
    private void initCharacteristicMap() {
        mCharacteristicClassMap.put(LedInfoCharacteristic.sUuid, LedInfoCharacteristic.class);
        mCharacteristicClassMap.put(ColorModeCharacteristic.sUuid, ColorModeCharacteristic.class);
        mCharacteristicClassMap.put(ColorSetCharacteristic.sUuid, ColorSetCharacteristic.class);
        mCharacteristicClassMap.put(OffsetModeCharacteristic.sUuid, OffsetModeCharacteristic.class);
        mCharacteristicClassMap.put(CacheCharacteristic.sUuid, CacheCharacteristic.class);
        mCharacteristicClassMap.put(CurrentColorCharacteristic.sUuid, CurrentColorCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
