/*
 * Reads and writes the heater's swing state, which is the one characteristic HeaterProfile
 * requires on hardware above 3.0.
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.profile.base.IntCharacteristic;

import java.util.UUID;

public class SwingCharacteristic extends IntCharacteristic {
    public static final UUID sUuid = UUID.fromString("00008d10-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    public boolean isSwingOn(){
        // Any positive value counts as on, not only 1.
        return mIntValue > 0;
    }

    public void setSwingState(boolean swingOn){
        // Writes 1 for on and 0 for off as a single byte.
        mValue =new byte[]{(byte)(swingOn ? 1 : 0)};
    }
}
