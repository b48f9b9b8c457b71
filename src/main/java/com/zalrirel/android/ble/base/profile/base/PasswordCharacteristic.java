/*
 * Reads a one-byte status in which zero means no password, and builds outgoing values from a
 * leading flag byte followed by the password bytes.
 */
package com.zalrirel.android.ble.base.profile.base;

public abstract class PasswordCharacteristic extends StringCharacteristic {

    protected boolean mHasPassword;

    //mValue[0] == (byte) 0x00 => no password
    @Override
    protected void parse() {
        // Other lengths leave mHasPassword as it was, and mStringValue is never set here.
        if (mValue != null && mValue.length == 1) {
            mHasPassword = mValue[0] != (byte) 0x00;
        }
    }

    public boolean hasPassword() {
        return mHasPassword;
    }

    public void setNewPassword(String newPass) {
        byte[] passValue = newPass.getBytes();
        // Assigns mValue directly, so parse does not run; "ab" becomes {0x02, 'a', 'b'}.
        mValue = new byte[passValue.length+1];
        mValue[0] = 0x02;
        System.arraycopy(passValue, 0, mValue, 1, passValue.length);
    }

    public void setVerifyPassword(String passwd) {
        byte[] passValue = passwd.getBytes();
        mValue = new byte[passValue.length+1];
        mValue[0] = 0x00;
        System.arraycopy(passValue, 0, mValue, 1, passValue.length);
    }

}
