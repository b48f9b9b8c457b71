/*
 * Names the production date characteristic by UUID; parse is empty, so the date is not decoded
 * here and stays as the raw bytes held by the base class.
 */
package com.zalrirel.android.ble.base.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;

import java.util.UUID;

/**
 * Production Date Characteristic
 */
public class ProductionDateCharacteristic extends AbstractCharacteristic
{
    public static final UUID sUuid = UUID.fromString("00009f07-a37d-e411-bedb-50ed7800a5a5");


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }


    @Override
    protected void parse()
    {
        // Nothing to parse
    }
}
