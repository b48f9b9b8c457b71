/*
 * Prepares the super password characteristic of the product information service for a BLE write;
 * VerifyPasswordTask runs it first when there is no admin password. It supplies the two hooks of
 * its write-task base. getCharacteristic loads the characteristic with the encoded value and
 * password bytes for a create or a verify and returns it. getTaskError gives the failure code.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation.ProductInformationService;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation.SuperPasswordCharacteristic;

public class WriteSuperPasswordTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = "WriteSuperPasswordTask";

    private final byte[] mEncodedPasswordValue;
    private final AbstractWritePasswordTask.WriteType mWriteType;
    private final byte[] mPasswordBytes;
    private final boolean mIsPasswordInternalEncoded;

    /**
     * Keeps the arguments as given; VerifyPasswordTask passes WriteType.VERIFY, with the flag true
     * when the bytes came from storage.
     */
    WriteSuperPasswordTask(byte[] encodedPasswordValue, AbstractWritePasswordTask.WriteType type,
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
        SuperPasswordCharacteristic c
                = (SuperPasswordCharacteristic) mDevice.getProfile()
                .getService(ProductInformationService.sUuid)
                .getCharacteristic(SuperPasswordCharacteristic.sUuid);
        // CREATE loads a new password and VERIFY one to check. Any other WriteType throws, so a
        // new type needs its own case.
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
     * This code differs from the admin variant's, so a failed super write can be told apart from a
     * failed admin write.
     */
    @Override
    protected int getTaskError() {
        return TaskError.WRITE_SUPER_PASSWORD_FAIL;
    }
}
