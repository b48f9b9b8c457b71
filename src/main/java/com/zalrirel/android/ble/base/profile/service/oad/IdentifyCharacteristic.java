/*
 * Decodes the OAD identify notification into a FirmwareInfo that holds version, image type and
 * length, and tells which image type to send as the update.
 */
package com.zalrirel.android.ble.base.profile.service.oad;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.UUID;

/**
 * Identify Characteristic
 */
public class IdentifyCharacteristic extends AbstractCharacteristic
{
    private static final String TAG = "IdentifyCharacteristic";
    public static final UUID sUuid = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");

    public static final char TYPE_A = 0x41;
    public static final char TYPE_B = 0x42;


    /**
     * Value holder built by parseNotification; version and length are signed shorts, so values
     * above 0x7FFF read as negative.
     */
    public static class FirmwareInfo
    {
        public final short mVersion;
        public final char mType;
        public final byte [] mUid = new byte[4];
        public final short mLength;

        public FirmwareInfo(short version, char type, short length)
        {
            this.mVersion = version;
            this.mType = type;
            this.mLength = length;
        }


        /**
         * Returns the opposite image type, 'A' for 'B' and 'B' for 'A'; any other type can come
         * only through the public constructor and throws a RuntimeException.
         */
        public char getUpdateType()
        {
            switch (mType)
            {
                case 'A':
                    return 'B';
                case 'B':
                    return 'A';
                default:
                    throw new RuntimeException("unsupported type " + mType);
            }
        }
    }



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
     * Needs mValue to hold at least four bytes, or the array access throws; bytes 1 and 0 form the
     * version and bytes 3 and 2 form the length, with the higher index passed first each time.
     */
    public FirmwareInfo parseNotification()
    {
        short version = Utils.buildUint16(mValue[1], mValue[0]);
        // The low bit of the version picks the type: version 0x0003 is odd and gives 'B', so
        // getUpdateType later answers 'A'.
        char type = (version & 1) == 1 ? TYPE_B : TYPE_A;
        short length = Utils.buildUint16(mValue[3], mValue[2]);

        LogExt.d(TAG, "version =" + version + ", type = " + type + ", length = " + length);

        return new FirmwareInfo(version, type , length);
    }
}
