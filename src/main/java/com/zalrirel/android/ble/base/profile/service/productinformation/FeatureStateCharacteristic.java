/*
 * Reads the feature-state value as a bit field through IntCharacteristic and builds one-byte
 * values to write back.
 */
package com.zalrirel.android.ble.base.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.IntCharacteristic;

import java.util.UUID;

/**
 * Feature State Characteristic
 */
public class FeatureStateCharacteristic extends IntCharacteristic
{
    public static final UUID sUuid = UUID.fromString("00009f01-a37d-e411-bedb-50ed7800a5a5");

    private static final int MORE_ONE_BYTE = 0x01;
    private static final int FULL_ACCESS_ENABLED = 0x20;
    private static final int SUPER_ACCESS_ENABLED = 0x40;
    private static final int ENGINEERING_MODE = 0x80;
    private static final int WRONG_PW = 0x10;
    private static final int SECURITY_LEVEL_REDUCED = 0x08;

    /**
     * The cast is needed because 0x80 does not fit a signed byte; it stores -128, which is the
     * same bit as ENGINEERING_MODE.
     */
    private static final byte CLOSE_ENGINEER_MODE_COMMAND = (byte)0x80;


    @Override
    public UUID getUuid()
    {
        return sUuid;
    }


    /**
     * Each test masks mIntValue with one bit; for example 0x61 reports more-one-byte, full access
     * and super access as set and the other three as clear.
     */
    public boolean hasMoreOneByte()
    {
        return (mIntValue & MORE_ONE_BYTE) > 0;
    }


    public boolean isFullAccessEnabled()
    {
        return (mIntValue & FULL_ACCESS_ENABLED) > 0;
    }


    public boolean isSuperAccessEnabled()
    {
        return (mIntValue & SUPER_ACCESS_ENABLED) > 0;
    }


    public boolean isEngineerMode()
    {
        return (mIntValue & ENGINEERING_MODE) > 0;
    }


    public boolean isWrongPassword()
    {
        return (mIntValue & WRONG_PW) > 0;
    }


    public boolean isSecurityLevelReduced()
    {
        return (mIntValue & SECURITY_LEVEL_REDUCED) > 0;
    }


    public void setCloseEngineerModeCommand()
    {
        mValue = new byte[1];
        mValue[0] = CLOSE_ENGINEER_MODE_COMMAND;
    }


    /**
     * Writes a single byte: true gives 0x08, the bit isSecurityLevelReduced tests, and false gives
     * 0x10, the bit isWrongPassword tests.
     */
    public void reduceSecurityLevel(boolean isReduced)
    {
        mValue = new byte[1];
        if (isReduced)
        {
            // The int constants are compile-time values that fit in a byte, so Java narrows them
            // here without a cast.
            mValue[0] = SECURITY_LEVEL_REDUCED;
        }
        else
        {
            mValue[0] = WRONG_PW;
        }
    }
}
