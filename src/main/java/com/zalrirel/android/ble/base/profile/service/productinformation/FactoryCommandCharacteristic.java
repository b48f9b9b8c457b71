/*
 * Prepares a one-byte factory command value to write; setEraseCommand is the only command built,
 * and parse ignores received data.
 */
package com.zalrirel.android.ble.base.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;

import java.util.UUID;

/**
 * Factory Command Characteristic
 */
public class FactoryCommandCharacteristic extends AbstractCharacteristic
{
    public static final UUID sUuid = UUID.fromString("00009f08-a37d-e411-bedb-50ed7800a5a5");

    private static final byte ERASE_COMMAND = 0x02;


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


    public void setEraseCommand()
    {
        // Replaces any earlier value, so the payload is exactly the single byte 0x02.
        mValue = new byte[1];
        mValue[0] = ERASE_COMMAND;
    }
}
