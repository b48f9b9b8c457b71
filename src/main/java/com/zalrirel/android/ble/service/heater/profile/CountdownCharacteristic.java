/*
 * Reads a countdown as the integer value parsed by its base class and builds a two-byte payload to
 * write a new one.
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.profile.base.IntCharacteristic;

import java.util.UUID;

public class CountdownCharacteristic extends IntCharacteristic {
    public static final UUID sUuid = UUID.fromString("00008d03-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    public int getCountdownMinutes(){
        return mIntValue;
    }

    public void setData(int countdown){
        // Packs the low 16 bits low byte first: 300 (0x012C) becomes {0x2C, 0x01}, and any higher
        // bits are dropped.
        mValue = new byte[]{ (byte)(countdown & 0xFF), (byte)((countdown & 0xFF00) >> 8) };
    }
}
