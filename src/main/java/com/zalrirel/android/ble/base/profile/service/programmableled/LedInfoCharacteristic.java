/*
 * Decodes the LED info value, one field per byte, into read-only properties. Only parse sets these
 * properties, through private setters, and only when the value has six or seven bytes. A value of
 * any other length leaves every field at its previous value.
 */
package com.zalrirel.android.ble.base.profile.service.programmableled;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.Utils;

import java.util.UUID;

public class LedInfoCharacteristic extends AbstractCharacteristic {
    public static final UUID sUuid = UUID.fromString("0001E101-A37D-E411-BEDB-50ED7800A5A5");

    private int mVersion;
    private int mBulbNumber;
    private int mColorSetNumber;
    private int mColorModeBufferLength;
    private int mOffsetModeBufferLength;
    /**
     * Stays -1 until a seven-byte value is parsed, so -1 means the device did not report it.
     */
    private int mColorSetRemainingBufferSize = -1;

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    @Override
    protected void parse() {
        // Six bytes carry the five core fields and a seventh adds the remaining buffer size. A
        // null or other-length value is ignored without logging.
        if (mValue != null && (mValue.length == 6 || mValue.length == 7)) {
            setVersion(Utils.toInt(mValue[0]));
            // Byte 1 is not read; the bulb count comes from byte 2.
            setBulbNumber(Utils.toInt(mValue[2]));
            setColorSetNumber(Utils.toInt(mValue[3]));
            setColorModeBufferLength(Utils.toInt(mValue[4]));
            setOffsetModeBufferLength(Utils.toInt(mValue[5]));
            // For a six-byte value this field keeps whatever it held before, which is -1 if no
            // seven-byte value was ever parsed.
            if (mValue.length == 7) {
                setColorSetRemainingBufferSize(Utils.toInt(mValue[6]));
            }
        }
    }

    public int getVersion() {
        return mVersion;
    }

    private void setVersion(int version) {
        mVersion = version;
    }

    public int getBulbNumber() {
        return mBulbNumber;
    }

    private void setBulbNumber(int bulbNumber) {
        mBulbNumber = bulbNumber;
    }

    public int getColorSetNumber() {
        return mColorSetNumber;
    }

    private void setColorSetNumber(int colorSetNumber) {
        mColorSetNumber = colorSetNumber;
    }

    public int getColorModeBufferLength() {
        return mColorModeBufferLength;
    }

    private void setColorModeBufferLength(int colorModeBufferLength) {
        mColorModeBufferLength = colorModeBufferLength;
    }

    public int getOffsetModeBufferLength() {
        return mOffsetModeBufferLength;
    }

    private void setOffsetModeBufferLength(int offsetModeBufferLength) {
        mOffsetModeBufferLength = offsetModeBufferLength;
    }

    public int getColorSetRemainingBufferSize() {
        return mColorSetRemainingBufferSize;
    }

    private void setColorSetRemainingBufferSize(int colorSetRemainingBufferSize) {
        mColorSetRemainingBufferSize = colorSetRemainingBufferSize;
    }
}
