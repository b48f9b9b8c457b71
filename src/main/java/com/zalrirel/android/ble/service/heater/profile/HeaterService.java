/*
 * Describes the heater's main GATT service by its UUID and, on construction, fills the inherited
 * mCharacteristicClassMap with one entry per heater characteristic. Each entry pairs a
 * characteristic's UUID with the class that wraps it. Code elsewhere can then pick a wrapper class
 * for a characteristic by its UUID, so a characteristic left out of this map has no typed wrapper.
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

public class HeaterService extends AbstractService {
    public static final UUID sUuid = UUID.fromString("00008d00-a37d-e411-bedb-50ed7800a5a5");


    public HeaterService(){
        // The map is filled in the constructor, so every instance carries all entries before it is
        // used.
        initCharacteristicMap();
    }



    /**
     * Registers eleven characteristics; each uses its class's sUuid, and all eleven UUIDs differ.
     */
    private void initCharacteristicMap(){

        mCharacteristicClassMap.put(FeatureStateCharacteristic.sUuid, FeatureStateCharacteristic.class);
        mCharacteristicClassMap.put(PowerCharacteristic.sUuid, PowerCharacteristic.class);
        mCharacteristicClassMap.put(CountdownCharacteristic.sUuid, CountdownCharacteristic.class);
        mCharacteristicClassMap.put(RandomPasswordCharacteristic.sUuid, RandomPasswordCharacteristic.class);
        mCharacteristicClassMap.put(RandomPasswordValidTimeCharacteristic.sUuid, RandomPasswordValidTimeCharacteristic.class);
        mCharacteristicClassMap.put(AdminPasswordCharacteristic.sUuid, AdminPasswordCharacteristic.class);
        mCharacteristicClassMap.put(SuperPasswordCharacteristic.sUuid, SuperPasswordCharacteristic.class);
        mCharacteristicClassMap.put(TemperatureCharacteristic.sUuid, TemperatureCharacteristic.class);
        mCharacteristicClassMap.put(TiltSensitivityCharacteristic.sUuid, TiltSensitivityCharacteristic.class);
        mCharacteristicClassMap.put(DeviceNameCharacteristic.sUuid, DeviceNameCharacteristic.class);
        mCharacteristicClassMap.put(SwingCharacteristic.sUuid, SwingCharacteristic.class);

    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
