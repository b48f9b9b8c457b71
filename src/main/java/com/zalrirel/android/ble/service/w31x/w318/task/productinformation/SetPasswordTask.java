/*
 * Sets one password as both the super and the admin password through four sub-tasks. It writes the
 * super password, reads the feature state to confirm super access, writes the admin password, then
 * reads the feature state to confirm full access. onDone moves each step to the next, and onError
 * turns every failure into SET_PASSWORD_FAIL or SET_PASSWORD_FAIL_PARTIALLY according to the step
 * and the error.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.ReadFeatureStateTask;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;

public class SetPasswordTask extends AbstractCombinedTask {

    private static final String TAG = "SetPasswordTask";
    private static final int STEP_WRITE_SUPER_PASSWORD = 0;
    private static final int STEP_VERIFY_SUPER_PASSWORD = 1;
    private static final int STEP_WRITE_ADMIN_PASSWORD = 2;
    private static final int STEP_VERIFY_ADMIN_PASSWORD = 3;

    private final byte[] mEncodedPasswordValue;
    private final byte[] mPasswordBytes;
    /**
     * Passed unchanged to both write sub-tasks; every caller in this package passes false.
     */
    private final boolean mIsPasswordInternalEncoded;

    SetPasswordTask(byte[] encodedPassword, byte[] passwordBytes, boolean isPasswordInternalEncoded) {
        mEncodedPasswordValue = encodedPassword;
        mPasswordBytes = passwordBytes;
        mIsPasswordInternalEncoded = isPasswordInternalEncoded;
    }

    @Override
    public void execute() {
        // Both writes use WriteType.CREATE with the same encoded value and password bytes.
        executeTask(new WriteSuperPasswordTask(mEncodedPasswordValue, AbstractWritePasswordTask.WriteType.CREATE,
                                               mPasswordBytes, mIsPasswordInternalEncoded),
                    STEP_WRITE_SUPER_PASSWORD);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_WRITE_SUPER_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_VERIFY_SUPER_PASSWORD:
                FeatureStateCharacteristic characteristic = ((ReadFeatureStateTask) mTask).getResult();
                // If the check fails, onError is called with WRITE_SUPER_PASSWORD_FAIL while still
                // in this step, which maps to SET_PASSWORD_FAIL.
                if (!characteristic.isWrongPassword() && characteristic.isSuperAccessEnabled()) {
                    executeTask(new WriteAdminPasswordTask(mEncodedPasswordValue, AbstractWritePasswordTask.WriteType.CREATE,
                                                           mPasswordBytes, mIsPasswordInternalEncoded),
                                STEP_WRITE_ADMIN_PASSWORD);
                } else {
                    onError(TaskError.WRITE_SUPER_PASSWORD_FAIL);
                }
                break;
            case STEP_WRITE_ADMIN_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_VERIFY_ADMIN_PASSWORD);
                break;
            case STEP_VERIFY_ADMIN_PASSWORD:
                characteristic = ((ReadFeatureStateTask) mTask).getResult();
                // The admin check needs full access rather than super access; if it fails, the
                // error is reported as partial.
                if (!characteristic.isWrongPassword() && characteristic.isFullAccessEnabled()) {
                    mTaskCallback.onDone();
                } else {
                    onError(TaskError.WRITE_ADMIN_PASSWORD_FAIL);
                }
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        switch (mStep) {
            case STEP_WRITE_SUPER_PASSWORD:
                mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL);
                break;
            case STEP_VERIFY_SUPER_PASSWORD:
                // Only the check failure above maps to a full failure here. Any other error in
                // this step, such as a failed feature-state read after the super write succeeded,
                // is reported as partial.
                if (errorCode == TaskError.WRITE_SUPER_PASSWORD_FAIL) {
                    mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL);
                } else {
                    mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL_PARTIALLY);
                }
                break;
            // By the admin steps the super write and its check have both passed, so every error
            // here is reported as partial.
            case STEP_WRITE_ADMIN_PASSWORD:
            case STEP_VERIFY_ADMIN_PASSWORD:
                mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL_PARTIALLY);
                break;
        }
    }

}
