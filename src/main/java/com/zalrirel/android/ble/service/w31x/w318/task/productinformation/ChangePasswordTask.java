/*
 * Changes the device password through four chained sub-tasks. It reads the admin password
 * characteristic for its encoded value, writes the old password as a super-password verification,
 * reads the feature state to confirm the old password was accepted, then runs SetPasswordTask with
 * the new password. Each finished sub-task comes back into onDone, which switches on the current
 * step to start the next one. Only after the last step succeeds is the new password stored through
 * Security, keyed by the device's context and address, and returned by getResult.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.ReadFeatureStateTask;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;

public class ChangePasswordTask extends AbstractCombinedTask {

    private static final String TAG = "ChangePasswordTask";
    private static final int STEP_READ_ENCODED_PASSWORD_VALUE = 0;
    private static final int STEP_BEGIN_VERIFY_SUPER_PASSWORD = 1;
    private static final int STEP_FINISH_VERIFY_SUPER_PASSWORD = 2;
    private static final int STEP_SET_PASSWORD = 3;

    /**
     * Read in the first step and reused by both the verification write and SetPasswordTask.
     */
    private byte[] mEncodedPasswordValue;
    private String mOldPassword;
    private String mNewPassword;
    private String mResult;

    public ChangePasswordTask(String oldPassword, String newPassword) {
        mOldPassword = oldPassword;
        mNewPassword = newPassword;
    }

    @Override
    public void execute() {
        executeTask(new ReadAdminPasswordTask(), STEP_READ_ENCODED_PASSWORD_VALUE);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_ENCODED_PASSWORD_VALUE:
                mEncodedPasswordValue = ((ReadAdminPasswordTask) mTask).getResult().getEncodedPasswordValue();
                // getBytes uses the platform default charset; a null old password throws here.
                executeTask(new WriteSuperPasswordTask(mEncodedPasswordValue, AbstractWritePasswordTask.WriteType.VERIFY,
                                                       mOldPassword.getBytes(), false),
                            STEP_BEGIN_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_FINISH_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
                FeatureStateCharacteristic characteristic = ((ReadFeatureStateTask) mTask).getResult();
                // Both conditions must hold. Otherwise onError is called directly while the step
                // is still STEP_FINISH_VERIFY_SUPER_PASSWORD, so the old-password error reaches
                // the caller unchanged.
                if (!characteristic.isWrongPassword() && characteristic.isSuperAccessEnabled()) {
                    executeTask(new SetPasswordTask(mEncodedPasswordValue, mNewPassword.getBytes(), false), STEP_SET_PASSWORD);
                } else {
                    onError(TaskError.CHANGE_PASSWORD_OLD_PASSWORD_ERROR);
                }
                break;
            case STEP_SET_PASSWORD:
                // mResult stays null until this point, so getResult returns the password only
                // after onDone has reached the caller.
                mResult = mNewPassword;
                // The password is stored only after SetPasswordTask reports success; on any error
                // this class leaves the stored password as it was.
                Security.storePassword(mDevice.getContext(), mDevice.getAddress(), mNewPassword);
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        // An error in the read step is reported as a transfer failure, like the verify write.
        switch (mStep) {
            case STEP_READ_ENCODED_PASSWORD_VALUE:
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                break;
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
                // Only the old-password error passes through as is; any other error in this step,
                // such as a failed feature-state read, becomes CHANGE_PASSWORD_FAIL.
                if (errorCode == TaskError.CHANGE_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(errorCode);
                } else {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                }
                break;
            case STEP_SET_PASSWORD:
                // A partial set failure becomes CHANGE_PASSWORD_FAIL_PARTIALLY; every other set
                // error becomes CHANGE_PASSWORD_FAIL.
                if (errorCode == TaskError.SET_PASSWORD_FAIL_PARTIALLY) {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL_PARTIALLY);
                } else {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                }
                break;
        }
    }

    public String getResult() {
        return mResult;
    }

}
