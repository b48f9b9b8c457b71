/*
 * Declares the configuration service, whose constructor registers the configuration
 * characteristic's class under that characteristic's UUID in the map inherited from
 * AbstractService.
 */
package com.zalrirel.android.ble.service.w31x.w318.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractService;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;

import java.util.UUID;

public class ConfigService extends AbstractService {
    public static final UUID sUuid = UUID.fromString("00008d30-a37d-e411-bedb-50ed7800a5a5");
    
    /* package */ConfigService() {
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
