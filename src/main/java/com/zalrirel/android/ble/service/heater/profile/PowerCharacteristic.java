/*
 * Reads the heater's power level as the parsed integer and writes a new level as a single byte.
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.profile.base.IntCharacteristic;

import java.util.UUID;

public class PowerCharacteristic extends IntCharacteristic {
    public static final UUID sUuid = UUID.fromString("00008d02-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    public int getPower(){
        return mIntValue;
    }

    public void setPower(int power){
        // Only the low 8 bits are sent: 300 becomes 44 (300 − 256).
        mValue =new byte[]{(byte)power};
    }
}
