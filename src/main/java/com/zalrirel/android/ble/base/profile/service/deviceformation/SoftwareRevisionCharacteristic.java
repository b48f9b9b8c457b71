/*
 * Exposes the software revision string of the standard 0x2A28 characteristic; the text sits in the
 * inherited mStringValue, which this class never sets itself, and the class adds only the UUID and
 * a getter.
 */
package com.zalrirel.android.ble.base.profile.service.deviceformation;

import com.zalrirel.android.ble.base.profile.base.StringCharacteristic;

import java.util.UUID;

public class SoftwareRevisionCharacteristic extends StringCharacteristic
{
    public static final UUID sUuid = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }


    /**
     * @return Software Revision of the device
     */
    public String getSoftwareRevision()
    {
        return mStringValue;
    }
}
