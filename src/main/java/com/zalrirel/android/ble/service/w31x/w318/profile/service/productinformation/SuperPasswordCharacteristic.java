/*
 * Ties the shared password parsing and encoding to the super password characteristic's UUID, and
 * supplies the tag used in its inherited log lines.
 */
package com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation;

import com.zalrirel.android.ble.service.w31x.w318.profile.service.base.AbstractPasswordCharacteristic;

import java.util.UUID;

public class SuperPasswordCharacteristic extends AbstractPasswordCharacteristic {
    private static final String TAG = "SuperPasswordCharacteristic";
    
    /**
     * Differs from AdminPasswordCharacteristic's UUID only in the first group.
     */
    public static final UUID sUuid = UUID.fromString("00009f05-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
