package com.zalrirel.android.ble.base.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.StringCharacteristic;

import java.util.UUID;

/**
 * Device Name Characteristic
 */
public class DeviceNameCharacteristic extends StringCharacteristic
{
    /**
     * Device name, stored as text.
     */
    public static final UUID sUuid = UUID.fromString("00009f06-a37d-e411-bedb-50ed7800a5a5");


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }


    /**
     * @return Device Name
     */
    public String getName()
    {
        return mStringValue;
    }


    /**
     * Set Device Name
     * @param name: Device Name
     */
    public void setName(String name)
    {
        // Encodes with the platform default charset, and a null name throws. The decoded
        // mStringValue is not updated here.
        mValue = name.getBytes();
    }
}
