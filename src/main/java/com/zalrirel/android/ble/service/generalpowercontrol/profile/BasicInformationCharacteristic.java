/*
 * Decodes a fixed 12-byte version-1 payload of a GATT characteristic into counts and name limits
 * that callers read through getters. parse reads mValue, which is held by AbstractCharacteristic,
 * and converts each field from one byte at a fixed position with Utils.toInt. A payload whose
 * first byte is not 0x01, or that has the wrong length, leaves every field as it was. The setters
 * are private, so parse is the only way the values change.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.UUID;

/**
 * Basic information characteristic
 */
public class BasicInformationCharacteristic extends AbstractCharacteristic {
    private static final String TAG = "BasicInformationCharacteristic";

    /**
     * GeneralPowerControlService registers this UUID against this class.
     */
    public static final UUID sUuid = UUID.fromString("00008e01-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Stays -1 until a valid version-1 payload is parsed. The other fields stay 0 until then.
     */
    private int mVersion = -1;
    private int mChannelNumber;
    private int mPresetNumber;
    private int mGroupNumber;
    private int mTimerNumber;
    private int mMaxLengthOfName;
    private int mMaxNumberOfChannelName;
    private int mMaxNumberOfPresetName;
    private int mMaxNumberOfGroupName;
    private int mExtendedGroupNumber;
    private int mIndexOfFirstExtendedGroup;

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    @Override
    protected void parse() {
        // A null or empty value is logged and ignored, and earlier values are kept.
        if (mValue == null || mValue.length == 0) {
            LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
            return;
        }
        // Only version byte 0x01 is decoded. Any other first byte returns silently without
        // logging.
        if (Utils.toInt(mValue[0]) == 0x01) { // version 1.
            // A version-1 payload is the version at index 0, an unread byte at index 1, then ten
            // one-byte fields at indexes 2 to 11, for 12 bytes in all.
            if (mValue.length != 12) {
                // The logged version is the previously stored one, which is -1 before the first
                // successful parse, and not mValue[0].
                LogExt.e(TAG, "invalid mValue for version " + mVersion + ":" + Utils.toHexString(mValue));
                return;
            }
            // All eleven fields are written only after both checks pass, so a parse updates either
            // all of them or none.
            setVersion(mValue[0]);
            // Index 1 is skipped, and no field takes it.
            setChannelNumber(mValue[2]);
            setPresetNumber(mValue[3]);
            setGroupNumber(mValue[4]);
            setTimerNumber(mValue[5]);
            setMaxLengthOfName(mValue[6]);
            setMaxNumberOfChannelName(mValue[7]);
            setMaxNumberOfPresetName(mValue[8]);
            setMaxNumberOfGroupName(mValue[9]);
            setExtendedGroupNumber(mValue[10]);
            setIndexOfFirstExtendedGroup(mValue[11]);
        }
    }

    /**
     * Returns 1 after a successful parse, because only that version is accepted.
     */
    public int getVersion() {
        return mVersion;
    }

    private void setVersion(byte value) {
        mVersion = Utils.toInt(value);
    }

    public int getChannelNumber() {
        return mChannelNumber;
    }

    private void setChannelNumber(byte channelNumber) {
        mChannelNumber = Utils.toInt(channelNumber);
    }

    public int getPresetNumber() {
        return mPresetNumber;
    }

    private void setPresetNumber(byte presetNumber) {
        mPresetNumber = Utils.toInt(presetNumber);
    }

    public int getGroupNumber() {
        return mGroupNumber;
    }

    private void setGroupNumber(byte groupNumber) {
        mGroupNumber = Utils.toInt(groupNumber);
    }

    public int getTimerNumber() {
        return mTimerNumber;
    }

    private void setTimerNumber(byte timerNumber) {
        mTimerNumber = Utils.toInt(timerNumber);
    }

    public int getMaxLengthOfName() {
        return mMaxLengthOfName;
    }

    private void setMaxLengthOfName(byte maxLengthOfName) {
        mMaxLengthOfName = Utils.toInt(maxLengthOfName);
    }

    public int getMaxNumberOfChannelName() {
        return mMaxNumberOfChannelName;
    }

    private void setMaxNumberOfChannelName(byte maxNumberOfChannelName) {
        mMaxNumberOfChannelName = Utils.toInt(maxNumberOfChannelName);
    }

    public int getMaxNumberOfPresetName() {
        return mMaxNumberOfPresetName;
    }

    private void setMaxNumberOfPresetName(byte maxNumberOfPresetName) {
        mMaxNumberOfPresetName = Utils.toInt(maxNumberOfPresetName);
    }

    public int getMaxNumberOfGroupName() {
        return mMaxNumberOfGroupName;
    }

    private void setMaxNumberOfGroupName(byte maxNumberOfGroupName) {
        mMaxNumberOfGroupName = Utils.toInt(maxNumberOfGroupName);
    }

    public int getExtendedGroupNumber() {
        return mExtendedGroupNumber;
    }

    private void setExtendedGroupNumber(byte number) {
        mExtendedGroupNumber = Utils.toInt(number);
    }

    public int getIndexOfFirstExtendedGroup() {
        return mIndexOfFirstExtendedGroup;
    }

    private void setIndexOfFirstExtendedGroup(byte index) {
        mIndexOfFirstExtendedGroup = Utils.toInt(index);
    }

}
