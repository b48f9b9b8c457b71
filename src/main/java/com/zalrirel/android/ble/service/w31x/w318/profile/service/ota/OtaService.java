/*
 * Declares the over-the-air update service, which registers a single characteristic class,
 * UpdateCharacteristic, under its UUID when constructed.
 */
package com.zalrirel.android.ble.service.w31x.w318.profile.service.ota;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

public class OtaService extends AbstractService {

    public static final UUID sUuid = UUID.fromString("00060000-f8ce-11e4-abf4-0002a5d5c51b");

    /**
     * Public, unlike ConfigService's constructor, so the profile in another package can create it.
     */
    public OtaService() {
        initCharacteristicMap();
    }

    private void initCharacteristicMap() {
        mCharacteristicClassMap.put(UpdateCharacteristic.sUuid, UpdateCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
