/*
 * Declares the UUID of a GATT service and, on construction, registers twelve characteristic UUIDs
 * against the classes that parse them in mCharacteristicClassMap, which is inherited from
 * AbstractService. Code holding the UUID of a received characteristic can use this map to find its
 * class. A new characteristic class needs a line in initCharacteristicMap before it can be looked
 * up this way.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

/**
 * General Power Control Service.
 */
public class GeneralPowerControlService extends AbstractService {
    /**
     * The service UUID and the characteristic UUIDs shown differ only in the last two hex digits
     * of the first group. The service uses 00, and the characteristics shown use 01 to 04 and 08.
     */
    public static final UUID sUuid = UUID.fromString("00008e00-a37d-e411-bedb-50ed7800a5a5");

    public GeneralPowerControlService() {
        // The map is filled in the constructor, so each instance is complete before any lookup.
        initCharacteristicMap();
    }

    private void initCharacteristicMap() {
        mCharacteristicClassMap.put(BasicInformationCharacteristic.sUuid,
                BasicInformationCharacteristic.class);
        mCharacteristicClassMap.put(ChannelValueCharacteristic.sUuid,
                ChannelValueCharacteristic.class);
        mCharacteristicClassMap.put(ChannelDefinitionCharacteristic.sUuid,
                ChannelDefinitionCharacteristic.class);
        mCharacteristicClassMap.put(ChannelNameCharacteristic.sUuid,
                ChannelNameCharacteristic.class);
        mCharacteristicClassMap.put(PresetValueCharacteristic.sUuid,
                PresetValueCharacteristic.class);
        mCharacteristicClassMap.put(PresetNameCharacteristic.sUuid,
                PresetNameCharacteristic.class);
        mCharacteristicClassMap.put(GroupValueCharacteristic.sUuid,
                GroupValueCharacteristic.class);
        mCharacteristicClassMap.put(GroupNameCharacteristic.sUuid,
                GroupNameCharacteristic.class);
        mCharacteristicClassMap.put(TimerCharacteristic.sUuid,
                TimerCharacteristic.class);
        mCharacteristicClassMap.put(NotificationCharacteristic.sUuid,
                NotificationCharacteristic.class);
        mCharacteristicClassMap.put(SensorCharacteristic.sUuid,
                SensorCharacteristic.class);
        mCharacteristicClassMap.put(WorkModeCharacteristic.sUuid,
                WorkModeCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
