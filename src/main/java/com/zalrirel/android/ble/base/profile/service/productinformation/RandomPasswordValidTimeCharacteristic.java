/*
 * Reads the random password valid time as an integer through IntCharacteristic; the value sits in
 * the inherited mIntValue, and this class adds only the UUID, with no getter.
 */
package com.zalrirel.android.ble.base.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.IntCharacteristic;

import java.util.UUID;

/**
 * Random Password Valid Time Characteristic
 */
public class RandomPasswordValidTimeCharacteristic extends IntCharacteristic
{
    public static final UUID sUuid = UUID.fromString("00009f03-a37d-e411-bedb-50ed7800a5a5");


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }
}
