/*
 * Binds the admin password UUID to PasswordCharacteristic, which supplies all value handling; this
 * class adds only getUuid.
 */
package com.zalrirel.android.ble.base.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.PasswordCharacteristic;

import java.util.UUID;

public class AdminPasswordCharacteristic extends PasswordCharacteristic
{
    public static final UUID sUuid = UUID.fromString("00009f04-a37d-e411-bedb-50ed7800a5a5");


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }
}
