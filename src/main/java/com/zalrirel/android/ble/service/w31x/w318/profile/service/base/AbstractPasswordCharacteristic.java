/*
 * Base for password characteristics. parse() checks an incoming value, trims it to 18 bytes and
 * records the password flag that Security reads from those bytes. The two setters build a
 * new-password or verify-password request by calling Security.encodePasswordData with a command
 * byte, and pass the result to setValue. Subclasses supply only the UUID and the log tag.
 */
package com.zalrirel.android.ble.service.w31x.w318.profile.service.base;

import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.Arrays;

public abstract class AbstractPasswordCharacteristic extends AbstractCharacteristic {
    private boolean mHasPassword;

    @Override
    protected void parse() {
        LogExt.d(getTag(), "parse()");
        // the encoded password data is 18 bytes long
        if (null == mValue || mValue.length < 18) {
            LogExt.w(getTag(), "invalid value:" + Utils.toHexString(mValue));
        } else {
            // Longer values are cut to their first 18 bytes, so a 20-byte read keeps indices 0 to
            // 17 before the flag is read.
            mValue = Arrays.copyOfRange(mValue, 0, 18);
            setHasPassword(Security.getPasswordFlag(mValue));
        }
    }

    protected abstract String getTag();
    
    public boolean hasPassword() {
        return mHasPassword;
    }
    
    private void setHasPassword(boolean hasPassword) {
        mHasPassword = hasPassword;
    }

    public byte[] getEncodedPasswordValue() {
        return mValue;
    }

    /**
     * Sends command byte 2; setVerifyPassword sends 0, and otherwise the two build the same kind
     * of request.
     */
    public void setNewPassword(byte[] data, byte[] key,
            boolean isPasswordInternalEncoded) {
        setPasswordData(data, (byte) 2, key,
                isPasswordInternalEncoded);
    }

    public void setVerifyPassword(byte[] data, byte[] key,
            boolean isPasswordInternalEncoded) {
        setPasswordData(data, (byte) 0, key,
                isPasswordInternalEncoded);
    }
    
    private void setPasswordData(byte[] data, byte command, byte[] key,
            boolean isPasswordInternalEncoded) {
        LogExt.d(getTag(), "setPasswordData(" + Utils.toHexString(data) + ", " + command + ", " + Utils.toHexString(key) + ", " + isPasswordInternalEncoded + ")");
        setValue(Security.encodePasswordData(data, command, key, isPasswordInternalEncoded));
    }
}
