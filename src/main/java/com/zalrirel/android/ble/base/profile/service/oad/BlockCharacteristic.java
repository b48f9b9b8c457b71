/*
 * Names the OAD block characteristic by its UUID only; parse is empty, so any value it carries
 * stays as raw bytes handled by the base class.
 */
package com.zalrirel.android.ble.base.profile.service.oad;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;

import java.util.UUID;

/**
 * Block Characteristic
 */
public class BlockCharacteristic extends AbstractCharacteristic
{
    public static final UUID sUuid = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");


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
