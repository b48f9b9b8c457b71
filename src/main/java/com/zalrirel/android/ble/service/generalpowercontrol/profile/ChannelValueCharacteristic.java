/*
 * Carries a contiguous range of raw channel values: a start index byte, an inclusive end index
 * byte, then one value byte per channel. A two-byte value is accepted as a range with no values. A
 * longer value must match the range length exactly, and the bytes after the indices are copied out
 * unchanged. setQueryData and setData build the outgoing bytes in the same framing.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * Channel value characteristic
 */
public class ChannelValueCharacteristic extends AbstractCharacteristic {
    private static final String TAG = "ChannelValueCharacteristic";

    public static final UUID sUuid = UUID.fromString("00008e02-a37d-e411-bedb-50ed7800a5a5");

    // for query
    private int mStartIndex = -1;
    /**
     * Both indices stay -1 until parse accepts a value.
     */
    private int mEndIndex = -1;
    // for notification
    private byte[] mChannelValues;

    public ChannelValueCharacteristic() {
    }

    public ChannelValueCharacteristic(byte[] value) {
        setValue(value);
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    @Override
    protected void parse() {
        if (mValue == null || mValue.length < 2) {
            LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
            return;
        }
        // data format: start index, end index, channel values
        int startIndex = Utils.toInt(mValue[0]);
        int endIndex = Utils.toInt(mValue[1]);

        // A two-byte value stores its indices without checking their order and sets the values to
        // an empty array rather than null.
        if (mValue.length == 2) {
            // indices only, no values
            setStartIndex(startIndex);
            setEndIndex(endIndex);
            setChannelValues(new byte[0]);
        } else {
            // For example, start 0 and end 3 give four values and a 6-byte payload. A rejected
            // payload leaves the earlier fields untouched.
            if (endIndex < startIndex || mValue.length != (endIndex - startIndex + 3)) {
                LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
            } else {
                setStartIndex(startIndex);
                setEndIndex(endIndex);
                // The values are copied, so a later change to mValue does not alter them.
                setChannelValues(Arrays.copyOfRange(mValue, 2, mValue.length));
            }
        }
    }

    public int getStartIndex() {
        return mStartIndex;
    }

    private void setStartIndex(int startIndex) {
        this.mStartIndex = startIndex;
    }

    public int getEndIndex() {
        return mEndIndex;
    }

    private void setEndIndex(int endIndex) {
        this.mEndIndex = endIndex;
    }

    /**
     * Returns the stored array itself, which is null before any accepted parse.
     */
    public byte[] getChannelValues() {
        return mChannelValues;
    }

    private void setChannelValues(byte[] channelValues) {
        this.mChannelValues = channelValues;
    }

    public void setQueryData(int startIndex, int endIndex) {
        mValue = new byte[]{(byte) startIndex, (byte) endIndex};
    }

    public void setData(int startIndex, byte[] channelValues) {
        // A null array throws NullPointerException. An empty array gives an end byte of start-1.
        mValue = new byte[channelValues.length + 2];
        mValue[0] = (byte) startIndex;
        // The end index is inclusive: start 2 with three values gives end 4.
        mValue[1] = (byte) (startIndex + channelValues.length - 1);
        // The caller's array is copied and is not referenced afterwards.
        System.arraycopy(channelValues, 0, mValue, 2, channelValues.length);
    }
}
