/*
 * Exposes the product up-time integer held in the inherited mIntValue through getUpTime; this
 * class adds only the UUID and that getter.
 */
package com.zalrirel.android.ble.base.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.IntCharacteristic;

import java.util.UUID;

/**
 * Product Up Time Characteristic
 */
public class ProductUpTimeCharacteristic extends IntCharacteristic
{
    public static final UUID sUuid = UUID.fromString("00009f09-a37d-e411-bedb-50ed7800a5a5");


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }


    /**
     * @return Up time of the product
     */
    public int getUpTime()
    {
        return mIntValue;
    }
}
