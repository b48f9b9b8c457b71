/*
 * Describes the OAD service with its identify and block characteristics registered in the
 * inherited class map; its UUID shares the 0451-4000-b000 tail with the connection control UUIDs
 * and differs only in the first group.
 */
package com.zalrirel.android.ble.base.profile.service.oad;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

/**
 * OAD Service
 */
public class OadService extends AbstractService
{
    public static final UUID sUuid = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");


    public OadService()
    {
        initCharacteristicMap();
    }


    private void initCharacteristicMap()
    {
        mCharacteristicClassMap.put(IdentifyCharacteristic.sUuid, IdentifyCharacteristic.class);
        mCharacteristicClassMap.put(BlockCharacteristic.sUuid, BlockCharacteristic.class);
    }


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }
}
