/*
 * Builds the eight-byte write value for a connection-parameter request; parse is empty, so any
 * value read back stays as raw bytes.
 */
package com.zalrirel.android.ble.base.profile.service.connectioncontrol;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.Utils;

import java.util.UUID;

/**
 * Request Characteristic
 */
public class RequestCharacteristic extends AbstractCharacteristic
{
    public static final UUID sUuid = UUID.fromString("f000ccc2-0451-4000-b000-000000000000");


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


    /**
     * Set the connection parameters as eight little-endian bytes;
     * bytes 4 and 5 are always written as zero.
     */
    public void setConnectionParameters(short minInterval, short latency, short timeout)
    {
        // Each call replaces any earlier value with a fresh array; for example minInterval 0x0018,
        // latency 0 and timeout 0x01F4 give the bytes 18 00 00 00 00 00 F4 01.
        mValue = new byte[8];
        mValue[0] = Utils.loUint16(minInterval);
        mValue[1] = Utils.hiUint16(minInterval);
        mValue[2] = Utils.loUint16(latency);
        mValue[3] = Utils.hiUint16(latency);
        mValue[4] = 0;
        mValue[5] = 0;
        mValue[6] = Utils.loUint16(timeout);
        mValue[7] = Utils.hiUint16(timeout);
    }
}
