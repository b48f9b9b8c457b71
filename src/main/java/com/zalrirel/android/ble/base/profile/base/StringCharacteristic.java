/*
 * Decodes the raw bytes into mStringValue using the platform default charset; a null value keeps
 * the previous string.
 */
package com.zalrirel.android.ble.base.profile.base;

public abstract class StringCharacteristic extends AbstractCharacteristic {
    protected String mStringValue;

    @Override
    protected void parse() {
        if (mValue != null) {
            mStringValue = new String(mValue);
        }
    }

}
