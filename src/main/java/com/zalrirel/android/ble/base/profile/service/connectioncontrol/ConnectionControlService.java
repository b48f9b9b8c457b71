/*
 * Describes a GATT service with a fixed 128-bit UUID whose only registered characteristic is
 * RequestCharacteristic; the constructor fills the inherited class map keyed by characteristic
 * UUID, and getUuid returns the service UUID.
 */
package com.zalrirel.android.ble.base.profile.service.connectioncontrol;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

/**
 * Connection Control Service
 */
public class ConnectionControlService extends AbstractService
{
    public static final UUID sUuid = UUID.fromString("f000ccc0-0451-4000-b000-000000000000");


    public ConnectionControlService()
    {
        initCharacteristicMap();
    }


    private void initCharacteristicMap()
    {
        mCharacteristicClassMap.put(RequestCharacteristic.sUuid, RequestCharacteristic.class);
    }


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }
}
