/*
 * Maps the standard Device Information service to its three revision-string characteristics; the
 * service and characteristic UUIDs are 16-bit assigned numbers expanded with the Bluetooth base
 * UUID.
 */
package com.zalrirel.android.ble.base.profile.service.deviceformation;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

/**
 * Device Information Service
 */
public class DeviceInformationService extends AbstractService
{
    public static final UUID sUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");


    public DeviceInformationService()
    {
        initCharacteristicMap();
    }


    private void initCharacteristicMap()
    {
        // Each key comes from the characteristic's own sUuid constant, so it always matches what
        // that class returns from getUuid.
        mCharacteristicClassMap.put(
                SoftwareRevisionCharacteristic.sUuid, SoftwareRevisionCharacteristic.class);
        mCharacteristicClassMap.put(
                HardwareRevisionCharacteristic.sUuid, HardwareRevisionCharacteristic.class);
        mCharacteristicClassMap.put(
                FirmwareRevisionCharacteristic.sUuid, FirmwareRevisionCharacteristic.class);
    }


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }
}
