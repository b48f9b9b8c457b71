/*
 * Decodes and edits the raw bytes of the config characteristic. parse() turns mValue into cached
 * flags and numbers, and the public setters edit mValue in place so the whole array can be written
 * back to the device. Byte 0 holds feature flags and control bits, byte 1 tilt sensitivity, byte 2
 * a version number, byte 3 the current state of three options and byte 4 whether each of those
 * options is supported. Setters do not touch the cached fields, so getters keep showing the last
 * parsed value until parse runs again.
 */
package com.zalrirel.android.ble.service.w31x.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.UUID;

public class ConfigCharacteristic extends AbstractCharacteristic {
    private static final String TAG = "ConfigCharacteristic";
    public static UUID sUuid = UUID.fromString("00008d11-a37d-e411-bedb-50ed7800a5a5");

    private boolean mSwingSupported;
    private boolean mTiltSupported;
    private boolean mColorLedSupported;
    private boolean mSpeakerSupported;
    private boolean mIndicatorSupported;
    private boolean mIndicatorOn;
    private boolean mBit5;
    /**
     * -1 means nothing has been parsed yet; getTiltSensitivity reports it as 0%.
     */
    private int mTiltSensitivity = -1;

    /**
     * Stays -1 until a value of at least three bytes has been parsed.
     */
    private int mConfigVersion = -1;
    private boolean mBluetoothControlSupported;
    private boolean mAutomaticTimerSupported;
    private boolean mTimerUnitSupported;
    private boolean mBluetoothControl;
    private boolean mAutomaticTimer;
    private boolean mTimerUnit;

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    @Override
    protected void parse() {
        // A null or empty value leaves every field as it was instead of clearing it.
        if (mValue == null || mValue.length == 0) {
            LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
            return;
        }
        // Bit 4 (0x10) is not read here; it is only written, by setResetTilt.
        setSwingSupportedInternal((mValue[0] & 0b00000001) > 0);
        setTiltSupportedInternal((mValue[0] & 0b00000010) > 0);
        setColorLedSupportedInternal((mValue[0] & 0b00000100) > 0);
        setSpeakerSupportedInternal((mValue[0] & 0b00001000) > 0);
        setBit5Internal((mValue[0] & 0b00100000) > 0);
        setIndicatorSupportedInternal((mValue[0] & 0b01000000) > 0);
        setIndicatorOnInternal((mValue[0] & 0b10000000) > 0);

        // The later bytes are optional. Each block runs only when the array is long enough, so a
        // shorter value leaves the fields of the missing bytes at their earlier or default values.
        if (mValue.length >= 2) {
            setTiltSensitivityInternal(Utils.toInt(mValue[1]));
        }

        if (mValue.length >= 3) {
            mConfigVersion = Utils.toInt(mValue[2]);
        }

        if (mValue.length >= 4) {
            mBluetoothControl = (mValue[3] & 0b00000001) > 0;
            mAutomaticTimer = (mValue[3] & 0b00000010) > 0;
            mTimerUnit = (mValue[3] & 0b00001000) > 0;
        }

        if (mValue.length >= 5) {
            mBluetoothControlSupported = (mValue[4] & 0b00000001) > 0;
            mAutomaticTimerSupported = (mValue[4] & 0b00000010) > 0;
            mTimerUnitSupported = (mValue[4] & 0b00001000) > 0;
        }
    }

    public boolean isSwingSupported() {
        return mSwingSupported;
    }

    private void setSwingSupportedInternal(boolean swingSupported) {
        mSwingSupported = swingSupported;
    }

    public boolean isTiltSupported() {
        return mTiltSupported;
    }

    private void setTiltSupportedInternal(boolean tiltSupported) {
        mTiltSupported = tiltSupported;
    }

    public boolean isColorLedSupported() {
        return mColorLedSupported;
    }

    private void setColorLedSupportedInternal(boolean colorLedSupported) {
        mColorLedSupported = colorLedSupported;
    }

    public boolean isSpeakerSupported() {
        return mSpeakerSupported;
    }

    private void setSpeakerSupportedInternal(boolean speakerSupported) {
        this.mSpeakerSupported = speakerSupported;
    }

    public boolean isIndicatorSupported() {
        return mIndicatorSupported;
    }

    private void setIndicatorSupportedInternal(boolean indicatorSupported) {
        mIndicatorSupported = indicatorSupported;
    }

    public boolean isIndicatorOn() {
        return mIndicatorOn;
    }

    private void setIndicatorOnInternal(boolean indicatorOn) {
        mIndicatorOn = indicatorOn;
    }

    public int getTiltSensitivity() {
        return getPercentValue(mTiltSensitivity);
    }

    /**
     * mValue must be non-null and at least two bytes long, or this throws. Example: 100% becomes
     * 0x9F + 1 - 100 = 60 (0x3C), and 1% becomes 0x9F.
     */
    public void setTiltSensitivity(int percent) {
        mValue[1] = (byte) getRealValue(percent);
    }

    private void setTiltSensitivityInternal(int tiltSensitive) {
        mTiltSensitivity = tiltSensitive;
    }

    /**
     * Sets or clears only bit 4 of byte 0, leaving the other flag bits intact for the write-back.
     */
    public void setResetTilt(boolean resetTilt) {
        if (resetTilt) {
            mValue[0] |= 0b00010000;
        } else {
            mValue[0] &= ~0b00010000;
        }
    }

    public void setIndicator(boolean on) {
        if (on) {
            mValue[0] |= 0b10000000;
        } else {
            mValue[0] &= ~0b10000000;
        }
    }

    /**
     * Clamps the raw byte to 60..0x9F before inverting it. Any raw value from 1 to 60 reads as
     * 100%, 0x9F or more reads as 1%, and 0 or a negative value reads as 0%. Example: raw 100
     * gives 160 - 100 = 60%.
     */
    private int getPercentValue(int real) {
        // min: 0x01 => 100%
        // max: 0x9F => 1%
        // none: 0x00 => 0%
        LogExt.d(TAG, "getPercentValue(" + real + ")");
        if (real <= 0) {
            real = 0;
        } else if (real <= 60) {
            real = 60;
        } else if (real >= 0x9F) {
            real = 0x9F;
        }

        int percent = real == 0 ? 0 : 0x9F + 1 - real;
        LogExt.d(TAG, "percent=" + percent);
        return percent;
    }

    public int getConfigVersion() {
        return mConfigVersion;
    }

    public boolean isBluetoothControlSupported() {
        return mBluetoothControlSupported;
    }

    public boolean isBluetoothControl() {
        return mBluetoothControl;
    }

    /**
     * mValue must have at least four bytes, or this throws.
     */
    public void setBluetoothControl(boolean on) {
        if (on) {
            mValue[3] |= 0b00000001;
        } else {
            mValue[3] &= ~0b00000001;
        }
    }

    public boolean isAutomaticTimerSupported() {
        return mAutomaticTimerSupported;
    }

    public boolean isAutomaticTimer() {
        return mAutomaticTimer;
    }

    public void setAutomaticTimer(boolean on) {
        if (on) {
            mValue[3] |= 0b00000010;
        } else {
            mValue[3] &= ~0b00000010;
        }
    }

    public boolean isTimerUnitSupported() {
        return mTimerUnitSupported;
    }

    public boolean isTimerUnit() {
        return mTimerUnit;
    }

    public boolean getBit5() {
        return mBit5;
    }

    private void setBit5Internal(boolean bit5) {
        mBit5 = bit5;
    }

    /**
     * Edits the same 0x20 bit that parse stores in mBit5.
     */
    public void setBit5(boolean on) {
        if (on) {
            mValue[0] |= 0b00100000;
        } else {
            mValue[0] &= ~0b00100000;
        }
    }

    /**
     * Inverse of getPercentValue, without clamping: 0 stays 0 and any other percent becomes 160
     * minus that percent. Example: 40% becomes 120 (0x78), which getPercentValue reads back as
     * 40%.
     */
    private int getRealValue(int percent) {
        // min: 0x01 => 100%
        // max: 0x9F => 1%
        // none: 0x00 => 0%
        if (percent == 0) {
            return percent;
        }
        return 0x9F + 1 - percent;
    }
}
