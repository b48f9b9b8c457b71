/*
 * Builds a two-byte write value whose first byte carries a forced-restart flag in its top bit.
 * Incoming values are not parsed.
 */
package com.zalrirel.android.ble.base.profile.service.programmableled;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;

import java.util.UUID;

public class CacheCharacteristic extends AbstractCharacteristic {
    public static final UUID sUuid = UUID.fromString("0001E105-A37D-E411-BEDB-50ED7800A5A5");
    /**
     * 0x80 is the top bit of the first byte.
     */
    private static final int FORCE_RESTART_BIT = 0x80;

    private boolean mForceRestart;

    @Override
    protected void parse() {
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    public void setForceRestart(boolean isForceRestart) {
        mForceRestart = isForceRestart;
    }

    @Override
    public byte[] getValue() {
        // The second byte is always zero, so with the flag set the value is {0x80, 0x00}, and
        // without it {0x00, 0x00}.
        byte[] value = new byte[2];
        if (mForceRestart)
            value[0] |= FORCE_RESTART_BIT;
        return value;
    }
}
