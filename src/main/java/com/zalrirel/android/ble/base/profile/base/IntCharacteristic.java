/*
 * Parses the raw bytes as a little-endian unsigned integer, masking each byte to 0–255; for
 * example, {0x34, 0x12} gives 0x34 + 0x12·256 = 4660.
 */
package com.zalrirel.android.ble.base.profile.base;

public abstract class IntCharacteristic extends AbstractCharacteristic {
    protected int mIntValue;

    @Override
    protected void parse() {
        if (mValue != null) {
            int value = 0;
            for (int i =0; i<mValue.length; i++) {
                value += ((int)mValue[i]&0xff)<<(8*i);
            }
            mIntValue = value;
        }
    }


}
