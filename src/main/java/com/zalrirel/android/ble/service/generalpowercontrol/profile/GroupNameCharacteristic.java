/*
 * Carries a group index byte followed by name bytes that are decoded and encoded with the platform
 * default charset. Unlike ChannelNameCharacteristic, a missing name parses as an empty string, and
 * setData gives null or empty names no special encoding.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * Group name characteristic
 */
public class GroupNameCharacteristic extends AbstractCharacteristic {
    private static final String TAG = "GroupNameCharacteristic";

    public static final UUID sUuid = UUID.fromString("00008e08-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Stays -1 until a value of at least one byte is parsed.
     */
    private int mIndex = -1;
    private String mName;

    public GroupNameCharacteristic() {
    }

    public GroupNameCharacteristic(byte[] value) {
        setValue(value);
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    @Override
    protected void parse() {
        if (mValue == null || mValue.length < 1) {
            LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
            return;
        }
        // A lone index byte yields an empty string, not null. A single 0x00 after the index
        // becomes a one-character string holding that zero.
        String name = "";
        if (mValue.length > 1) {
            name = new String(Arrays.copyOfRange(mValue, 1, mValue.length));
        }
        setIndex(mValue[0]);
        setName(name);
    }

    public int getIndex() {
        return mIndex;
    }

    private void setIndex(byte index) {
        mIndex = Utils.toInt(index);
    }

    public String getName() {
        return mName;
    }

    private void setName(String name) {
        this.mName = name;
    }

    public void setData(int index, String name) {
        // A null name throws NullPointerException. An empty name produces a value holding only the
        // index, which parse reads back as an empty string.
        byte[] nameBytes = name.getBytes();
        mValue = new byte[nameBytes.length + 1];
        mValue[0] = (byte) index;
        System.arraycopy(nameBytes, 0, mValue, 1, nameBytes.length);
    }

    public void setQueryData(int index) {
        // A query carries only the index, truncated to its low 8 bits.
        mValue = new byte[]{(byte) index};
    }

}
