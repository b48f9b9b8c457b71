/*
 * Sets a new password on the heater in four chained steps: create the super password, read the
 * feature state to confirm super access, create the admin password from the same string, then read
 * the feature state again to confirm full access. Each step runs as a child task through
 * executeTask, and the inherited mStep records which step is running. When the child finishes,
 * onDone and onError use mStep to choose the next step or the error to report. A failed first
 * write, or a feature state that rejects the super password, reports SET_PASSWORD_FAIL; every
 * later failure reports SET_PASSWORD_FAIL_PARTIALLY.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;

public class SetPasswordTask extends AbstractCombinedTask {

    private static final String TAG = "SetPasswordTask";

    /**
     * Step values kept in mStep, numbered in the order the steps run; onDone and onError switch on
     * them.
     */
    private static final int STEP_WRITE_SUPER_PASSWORD = 0;
    private static final int STEP_VERIFY_SUPER_PASSWORD = 1;
    private static final int STEP_WRITE_ADMIN_PASSWORD = 2;
    private static final int STEP_VERIFY_ADMIN_PASSWORD = 3;

    private String mPassword;

    public SetPasswordTask(String password) {
        mPassword = password;
    }

    @Override
    public void execute() {
        // The first step writes the super password in CREATE mode; every later step is started
        // from onDone.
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
                // mTask is the child that just finished, here the ReadFeatureStateTask started
                // after the super write, so the cast matches the step.
                FeatureStateCharacteristic characteristic =
                        ((ReadFeatureStateTask) mTask).getResult();
                // The super password counts as set only if the heater reports no wrong password
                // and super access enabled.
                if (!characteristic.isWrongPassword() && characteristic.isSuperAccessEnabled()) {
                    executeTask(new WriteAdminPasswordTask(
                            AbstractWritePasswordTask.WriteType.CREATE, mPassword), STEP_WRITE_ADMIN_PASSWORD);
                } else {
                    // mStep is still STEP_VERIFY_SUPER_PASSWORD here, so onError turns this code
                    // into a full SET_PASSWORD_FAIL.
                    onError(TaskError.WRITE_SUPER_PASSWORD_FAIL);
                }
                break;
            case STEP_WRITE_ADMIN_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_VERIFY_ADMIN_PASSWORD);
                break;
            case STEP_VERIFY_ADMIN_PASSWORD:
                characteristic = ((ReadFeatureStateTask) mTask).getResult();
                if (!characteristic.isWrongPassword() && characteristic.isFullAccessEnabled()) {
                    // This is the only place that reports success to the caller.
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
                // A rejection raised by onDone above means nothing was stored; any other error
                // means the read itself failed after the write went through.
                if (errorCode == TaskError.WRITE_SUPER_PASSWORD_FAIL) {
                    mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL);
                }else {
                    mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL_PARTIALLY);
                }
                break;
            case STEP_WRITE_ADMIN_PASSWORD:
            case STEP_VERIFY_ADMIN_PASSWORD:
                mTaskCallback.onError(TaskError.SET_PASSWORD_FAIL_PARTIALLY);
                break;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

}
