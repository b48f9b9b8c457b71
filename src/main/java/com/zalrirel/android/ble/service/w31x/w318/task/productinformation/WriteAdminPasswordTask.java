/*
 * Prepares the admin password characteristic of the product information service for a BLE write;
 * VerifyPasswordTask starts with it when an admin password exists. It gives its write-task base
 * two hooks. getCharacteristic looks the characteristic up in the device profile, fills it with
 * the encoded value and password bytes for the write type, and returns it. getTaskError gives the
 * code used on failure.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation.ProductInformationService;

public class WriteAdminPasswordTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = "WriteAdminPasswordTask";

    private final byte[] mEncodedPasswordValue;
    private final AbstractWritePasswordTask.WriteType mWriteType;
    private final byte[] mPasswordBytes;
    private final boolean mIsPasswordInternalEncoded;

    /**
     * Keeps the arguments as given; VerifyPasswordTask passes WriteType.VERIFY, with the flag true
     * when the bytes came from storage.
     */
    WriteAdminPasswordTask(byte[] encodedPasswordValue, AbstractWritePasswordTask.WriteType type,
                           byte[] passwordBytes, boolean isPasswordInternalEncoded) {
        mEncodedPasswordValue = encodedPasswordValue;
        mWriteType = type;
        mPasswordBytes = passwordBytes;
        mIsPasswordInternalEncoded = isPasswordInternalEncoded;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        AdminPasswordCharacteristic c
                = (AdminPasswordCharacteristic) mDevice.getProfile()
                .getService(ProductInformationService.sUuid)
                .getCharacteristic(AdminPasswordCharacteristic.sUuid);
        // CREATE loads the value as a new password and VERIFY as one to check. Every other
        // WriteType throws, so a new type needs its own case here.
        switch (mWriteType) {
            case CREATE:
                c.setNewPassword(
                        mEncodedPasswordValue, mPasswordBytes,
                        mIsPasswordInternalEncoded);
                break;
            case VERIFY:
                c.setVerifyPassword(
                        mEncodedPasswordValue, mPasswordBytes,
                        mIsPasswordInternalEncoded);
                break;
            default:
                throw new RuntimeException();
        }
        return c;
    }

    /**
     * This code differs from the super variant's, so the two password writes fail with distinct
     * values.
     */
    @Override
    protected int getTaskError() {
        return TaskError.WRITE_ADMIN_PASSWORD_FAIL;
    }
}
