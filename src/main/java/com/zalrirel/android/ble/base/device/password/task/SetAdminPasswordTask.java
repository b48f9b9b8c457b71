/*
 * Creates the admin password and then confirms it. A WriteAdminPasswordTask in create mode writes
 * the password, and a ReadFeatureStateTask then reads the feature state. The task finishes only if
 * that state shows no wrong-password flag and full access enabled. Every failure reaches the
 * caller as either SET_PASSWORD_FAIL or SET_PASSWORD_FAIL_PARTIALLY.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;

/**
 * 设置管理员密码
 */
public class SetAdminPasswordTask extends AbstractCombinedTask {
    private static final String TAG = "SetAdminPasswordTask";

    private static final int STEP_WRITE_ADMIN_PASSWORD = 0;
    private static final int STEP_VERIFY_ADMIN_PASSWORD = 1;

    private String mPassword;

    public SetAdminPasswordTask(String password) {
        this.mPassword = password;
    }

    @Override
    public void execute() {
        executeTask(new WriteAdminPasswordTask(
                        AbstractWritePasswordTask.WriteType.CREATE, mPassword),
                STEP_WRITE_ADMIN_PASSWORD);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_WRITE_ADMIN_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_VERIFY_ADMIN_PASSWORD);
                break;
            case STEP_VERIFY_ADMIN_PASSWORD:
                FeatureStateCharacteristic characteristic = ((ReadFeatureStateTask) mTask)
                        .getResult();
                // A rejected password goes through onError while mStep is still the verify step,
                // which maps it to SET_PASSWORD_FAIL.
                if (characteristic.isWrongPassword() || !characteristic.isFullAccessEnabled()) {
                    onError(TaskError.WRITE_ADMIN_PASSWORD_FAIL);
                } else {
                    mTaskCallback.onDone();
                }
                break;
        }
    }

    @Override
    public void onError(int error) {
        switch (mStep) {
            case STEP_WRITE_ADMIN_PASSWORD:
                // The write itself failed, so whatever code the child gave is replaced by the
                // plain failure.
                mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL);
                break;
            case STEP_VERIFY_ADMIN_PASSWORD:
                if (error == TaskError.WRITE_ADMIN_PASSWORD_FAIL) {
                    mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL);
                } else {
                    // Any other verify-step error, such as a failed feature-state read, means the
                    // write completed but could not be confirmed, so it is reported as partial.
                    mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL_PARTIALLY);
                }
                break;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
