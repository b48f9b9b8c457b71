/*
 * Writes one password as both the super password and the admin password, and checks each write
 * before the next: write super, read the feature state, write admin, then read the feature state
 * again. The super check needs no wrong-password flag and super access enabled. The admin check
 * needs no wrong-password flag and full access enabled. Steps advance in onDone. onError reports
 * SET_PASSWORD_FAIL when no write can be known to have taken effect, and
 * SET_PASSWORD_FAIL_PARTIALLY otherwise.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;

/**
 * 设置密码（先写超级密码，再写管理员密码）
 */
public class SetPasswordTask extends AbstractCombinedTask {
    private static final String TAG = "SetPasswordTask";

    private static final int STEP_WRITE_SUPER_PASSWORD = 0;
    private static final int STEP_VERIFY_SUPER_PASSWORD = 1;
    private static final int STEP_WRITE_ADMIN_PASSWORD = 2;
    private static final int STEP_VERIFY_ADMIN_PASSWORD = 3;

    /**
     * This same value is written in both the super step and the admin step.
     */
    private String mPassword;

    public SetPasswordTask(String password) {
        this.mPassword = password;
    }

    @Override
    public void execute() {
        executeTask(new WriteSuperPasswordTask(
                AbstractWritePasswordTask.WriteType.CREATE, mPassword), STEP_WRITE_SUPER_PASSWORD);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_WRITE_SUPER_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_VERIFY_SUPER_PASSWORD:
                FeatureStateCharacteristic characteristic = ((ReadFeatureStateTask) mTask)
                        .getResult();
                if (characteristic.isWrongPassword() || !characteristic.isSuperAccessEnabled()) {
                    // Calling onError while mStep is the verify-super step stops the chain before
                    // any admin write and yields SET_PASSWORD_FAIL.
                    onError(TaskError.WRITE_SUPER_PASSWORD_FAIL);
                } else {
                    // The admin password starts only after the device has confirmed super access.
                    executeTask(new WriteAdminPasswordTask(
                            AbstractWritePasswordTask.WriteType.CREATE, mPassword),
                            STEP_WRITE_ADMIN_PASSWORD);
                }
                break;
            case STEP_WRITE_ADMIN_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_VERIFY_ADMIN_PASSWORD);
                break;
            case STEP_VERIFY_ADMIN_PASSWORD:
                // The variable declared in the verify-super case is reused here, because all cases
                // of the switch share one scope.
                characteristic = ((ReadFeatureStateTask) mTask).getResult();
                if (characteristic.isWrongPassword() || !characteristic.isFullAccessEnabled()) {
                    // Reported from the verify-admin step, so it becomes
                    // SET_PASSWORD_FAIL_PARTIALLY, since the super password is already in place.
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
            case STEP_WRITE_SUPER_PASSWORD:
                mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL);
                break;
            case STEP_VERIFY_SUPER_PASSWORD:
                if (error == TaskError.WRITE_SUPER_PASSWORD_FAIL) {
                    mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL);
                } else {
                    // The super write completed but the read that checks it failed, so the outcome
                    // is unknown and is reported as partial.
                    mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL_PARTIALLY);
                }
                break;
            case STEP_WRITE_ADMIN_PASSWORD:
            case STEP_VERIFY_ADMIN_PASSWORD:
                // 超级密码已写入，因此提示密码只写了一部分
                mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL_PARTIALLY);
                break;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
