/*
 * Carries a characteristic's raw value with its service and characteristic UUIDs, which
 * Profile.get uses to rebuild a typed characteristic.
 */
package com.zalrirel.android.ble.base.profile.base;

import com.zalrirel.android.util.Utils;

import java.util.UUID;

public class CharacteristicData {

    public final UUID mServiceUuid;
    public final UUID mCharUuid;
    /**
     * The reference is final, but the array is shared rather than copied.
     */
    public final byte[] mValue;

    public CharacteristicData(UUID serviceUuid, UUID charUuid, byte[] value) {
        mServiceUuid = serviceUuid;
        mCharUuid = charUuid;
        mValue = value;
    }

    @Override
    public String toString() {
        return "CharacteristicData[" + Integer.toHexString(hashCode()) + "]" +
               "[" + mCharUuid + ", " + Utils.toHexString(mValue) + "]";
    }

}
