/*
 * Exposes the heater's name as text parsed by its base class and turns a new name into raw bytes
 * for writing.
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.profile.base.StringCharacteristic;

import java.util.UUID;

public class DeviceNameCharacteristic extends StringCharacteristic {
    public static final UUID sUuid = UUID.fromString("00008d0a-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    public String getName(){
        return mStringValue;
    }

    public void setName(String name){
        // getBytes() uses the platform default charset, and a null name throws before mValue
        // changes.
        mValue = name.getBytes();
    }
}
