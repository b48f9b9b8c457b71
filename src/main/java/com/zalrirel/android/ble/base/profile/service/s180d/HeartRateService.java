/*
 * Describes the heart rate service by its UUID and maps its single heart rate characteristic UUID
 * to HeartRateCharacteristic in the inherited class map.
 */
package com.zalrirel.android.ble.base.profile.service.s180d;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

public class HeartRateService extends AbstractService {
    public static final UUID sUuid = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB");

    public HeartRateService() {
        initCharacteristicMap();
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    private void initCharacteristicMap() {
        mCharacteristicClassMap.put(HeartRateCharacteristic.sUuid, HeartRateCharacteristic.class);
    }
}
