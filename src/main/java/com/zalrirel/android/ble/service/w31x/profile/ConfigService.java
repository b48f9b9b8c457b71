/*
 * Declares the config service by its UUID. When the service is constructed, it registers
 * ConfigCharacteristic as the class to create for that characteristic's UUID.
 */
package com.zalrirel.android.ble.service.w31x.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

public class ConfigService extends AbstractService {
    public static final UUID sUuid = UUID.fromString("00008d10-a37d-e411-bedb-50ed7800a5a5");

    public ConfigService() {
        initCharacteristicMap();
    }

    private void initCharacteristicMap() {
        mCharacteristicClassMap.put(ConfigCharacteristic.sUuid, ConfigCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
