/*
 * Verifies a password with the device by running child tasks in sequence and reporting one result
 * to mTaskCallback. execute chooses a chain from mHasAdminPassword: the admin chain writes a
 * verify value to the admin password characteristic, reads the feature state and needs full
 * access; the other chain writes to the super password characteristic, reads the feature state,
 * needs super access and then runs SetPasswordTask. onDone and onError branch on mStep, the step
 * given to the latest executeTask.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.ReadFeatureStateTask;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;

public class VerifyPasswordTask extends
        AbstractCombinedTask {

    private static final String TAG = "VerifyPasswordTask";

    /**
     * The super chain uses 0 to 2 and the admin chain 3 and 4; the values must stay distinct
     * because both callbacks switch on them.
     */
    private static final int STEP_BEGIN_VERIFY_SUPER_PASSWORD = 0;
    private static final int STEP_FINISH_VERIFY_SUPER_PASSWORD = 1;
    private static final int STEP_SET_PASSWORD = 2;
    private static final int STEP_BEGIN_VERIFY_ADMIN_PASSWORD = 3;
    private static final int STEP_FINISH_VERIFY_ADMIN_PASSWORD = 4;

    private byte[] mEncodedPasswordValue;
    private boolean mHasAdminPassword;
    private String mUserPassword;

    /**
     * Leaves mUserPassword null, so each write in the chain sends the password stored for this
     * device.
     */
    VerifyPasswordTask(boolean hasAdminPassword,
                       byte[] encodedPasswordValue) {
        mHasAdminPassword = hasAdminPassword;
        mEncodedPasswordValue = encodedPasswordValue;
    }

    VerifyPasswordTask(boolean hasAdminPassword,
                       byte[] encodedPasswordValue,
                       String userPassword) {
        this(hasAdminPassword, encodedPasswordValue);
        mUserPassword = userPassword;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void execute() {
        if (mHasAdminPassword) {
            executeTask(new WriteAdminPasswordTask(
                            mEncodedPasswordValue,
                            AbstractWritePasswordTask.WriteType.VERIFY,
                            getPasswordBytes(),
                            isPasswordInternalEncoded()),
                    STEP_BEGIN_VERIFY_ADMIN_PASSWORD);
        } else {
            executeTask(new WriteSuperPasswordTask(
                            mEncodedPasswordValue,
                            AbstractWritePasswordTask.WriteType.VERIFY,
                            getPasswordBytes(),
                            isPasswordInternalEncoded()),
                    STEP_BEGIN_VERIFY_SUPER_PASSWORD);
        }
    }

    /**
     * Returns the stored password for the device's context and address when no user password was
     * given, else the user text in the platform default charset. It runs once per child task, so
     * the super chain reads storage again for SetPasswordTask.
     */
    private byte[] getPasswordBytes() {
        if (mUserPassword == null) {
            return Security.getStoredPassword(
                    mDevice.getContext(), mDevice.getAddress());
        } else {
            return mUserPassword.getBytes();
        }
    }

    /**
     * True exactly when getPasswordBytes reads storage, which tells the write tasks that the bytes
     * are not raw typed text.
     */
    private boolean isPasswordInternalEncoded() {
        return mUserPassword == null;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                executeTask(new ReadFeatureStateTask(),
                        STEP_FINISH_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_FINISH_VERIFY_SUPER_PASSWORD: {
                // mTask is still the read that just finished, so this cast holds only while this
                // step follows ReadFeatureStateTask.
                FeatureStateCharacteristic c
                        = ((ReadFeatureStateTask) mTask).getResult();
                // onError runs with mStep still at this finish step, so the old-password code
                // reaches the callback unchanged rather than becoming VERIFY_PASSWORD_FAIL.
                if (c.isWrongPassword() || !c.isSuperAccessEnabled()) {
                    // wrong password
                    onError(TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR);
                } else {
                    executeTask(new SetPasswordTask(
                                    mEncodedPasswordValue,
                                    getPasswordBytes(),
                                    isPasswordInternalEncoded()),
                            STEP_SET_PASSWORD);
                }
                break;
            }
            case STEP_SET_PASSWORD: {
                onTaskDone();
                break;
            }
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD: {
                executeTask(new ReadFeatureStateTask(),
                        STEP_FINISH_VERIFY_ADMIN_PASSWORD);
                break;
            }
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD: {
                FeatureStateCharacteristic c
                        = ((ReadFeatureStateTask) mTask).getResult();
                // Success here needs full access rather than super access, and no password write
                // follows.
                if (c.isWrongPassword() || !c.isFullAccessEnabled()) {
                    // wrong password
                    onError(TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR);
                } else {
                    onTaskDone();
                }
                break;
            }
        }
    }

    /**
     * This is reached only from the last step of either chain and is the sole success report.
     */
    private void onTaskDone() {
        mTaskCallback.onDone();
    }

    // 100109 is passed through as wrong password; anything else is reported as 100108
    @Override
    public void onError(int error) {
        // Only the two finish steps can pass a code through. The begin and set steps report
        // VERIFY_PASSWORD_FAIL whatever the child sent, and an mStep outside the five constants
        // reports nothing.
        switch (mStep) {
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
                if (error == TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(error);
                } else {
                    mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                }
                break;
            case STEP_SET_PASSWORD:
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD:
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD:
                if (error == TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(error);
                } else {
                    mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                }
                break;
        }
    }
}
