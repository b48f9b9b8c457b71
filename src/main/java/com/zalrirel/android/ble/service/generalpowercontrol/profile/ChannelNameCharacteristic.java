/*
 * Carries a channel index byte followed by name bytes. parse splits a received value into the
 * index and a name decoded with the platform default charset. setQueryData sends only the index,
 * and setData sends the index plus the name, with null and empty names given special encodings.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * Channel name characteristic
 */
public class ChannelNameCharacteristic extends AbstractCharacteristic {
    private static final String TAG = "ChannelNameCharacteristic";

    public static final UUID sUuid = UUID.fromString("00008e04-a37d-e411-bedb-50ed7800a5a5");

    // for query
    private int mIndex = -1;
    // for notification
    private String mName;

    public ChannelNameCharacteristic() {
    }

    public ChannelNameCharacteristic(byte[] value) {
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
        String name = null;
        // A lone index byte leaves the name null.
        if (mValue.length > 1) {
            // A single zero byte after the index is the marker that setData writes for a null
            // name, and it decodes back to null.
            if (mValue.length == 2 && mValue[1] == 0x00) {
                name = null; // no characters.
            } else {
                // Decoding uses the default charset, and any trailing zero bytes stay in the
                // string.
                name = new String(Arrays.copyOfRange(mValue, 1, mValue.length));
            }
        }
        // The index is stored even when the name is null, replacing any earlier name.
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

    public void setQueryData(int index) {
        mValue = new byte[]{(byte) index};
    }

    public void setData(int index, String name) {
        if (name == null) {
            // Null is sent as a single 0x00 byte, which parse reads back as null.
            name = String.valueOf('\0');
        } else if (name.length() == 0) {
            // An empty name becomes one space, so it reads back as " " rather than null.
            name = " ";
        }
        // Uses the default charset, where a non-ASCII character may take several bytes.
        byte[] nameBytes = name.getBytes();
        mValue = new byte[nameBytes.length + 1];
        mValue[0] = (byte) index;
        System.arraycopy(nameBytes, 0, mValue, 1, nameBytes.length);
    }
}
