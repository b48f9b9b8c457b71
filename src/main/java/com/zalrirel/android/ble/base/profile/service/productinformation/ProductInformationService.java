/*
 * Describes the product information service and registers nine characteristics in the inherited
 * class map. Each key is that class's own sUuid, so the key matches what the class returns from
 * getUuid. The service UUID has the first group 00009f00, and its characteristics use 00009f01 to
 * 00009f09 with the same tail.
 */
package com.zalrirel.android.ble.base.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.AbstractService;

import java.util.UUID;

/**
 * Product Information Service
 */
public class ProductInformationService extends AbstractService
{
    public static final UUID sUuid = UUID.fromString("00009f00-a37d-e411-bedb-50ed7800a5a5");


    public ProductInformationService()
    {
        initCharacteristicMap();
    }


    private void initCharacteristicMap()
    {
        // Entries go in ascending order of the first UUID group, except that up time (9f09) is
        // registered before factory command (9f08).
        mCharacteristicClassMap.put(
                FeatureStateCharacteristic.sUuid,
                FeatureStateCharacteristic.class);

        mCharacteristicClassMap.put(
                RandomPasswordCharacteristic.sUuid,
                RandomPasswordCharacteristic.class);

        mCharacteristicClassMap.put(
                RandomPasswordValidTimeCharacteristic.sUuid,
                RandomPasswordValidTimeCharacteristic.class);

        mCharacteristicClassMap.put(
                AdminPasswordCharacteristic.sUuid,
                AdminPasswordCharacteristic.class);

        mCharacteristicClassMap.put(
                SuperPasswordCharacteristic.sUuid,
                SuperPasswordCharacteristic.class);

        mCharacteristicClassMap.put(
                DeviceNameCharacteristic.sUuid,
                DeviceNameCharacteristic.class);

        mCharacteristicClassMap.put(
                ProductionDateCharacteristic.sUuid,
                ProductionDateCharacteristic.class);

        mCharacteristicClassMap.put(
                ProductUpTimeCharacteristic.sUuid,
                ProductUpTimeCharacteristic.class);

        mCharacteristicClassMap.put(
                FactoryCommandCharacteristic.sUuid,
                FactoryCommandCharacteristic.class);
    }


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }
}
