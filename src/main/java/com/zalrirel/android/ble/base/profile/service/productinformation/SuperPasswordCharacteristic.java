/*
 * Binds the super password UUID to PasswordCharacteristic, which supplies all value handling; this
 * class adds only getUuid.
 */
package com.zalrirel.android.ble.base.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.PasswordCharacteristic;

import java.util.UUID;

public class SuperPasswordCharacteristic extends PasswordCharacteristic
{
    public static final UUID sUuid = UUID.fromString("00009f05-a37d-e411-bedb-50ed7800a5a5");


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }
}
