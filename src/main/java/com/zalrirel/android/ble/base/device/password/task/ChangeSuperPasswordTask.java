/*
 * Changes the super password in three chained steps: write the old super password for
 * verification, read the feature state to confirm the device accepted it, then write the new super
 * password. onDone advances by mStep, and onError turns every child failure into a change-password
 * error code. Unlike ChangePasswordTask, it has no bond step, no timeouts and no security-level
 * recovery.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;

public class ChangeSuperPasswordTask extends AbstractCombinedTask {

    private static final String TAG = "ChangeSuperPasswordTask";

    /**
     * Steps start at 1 here; the values only need to be distinct within this task.
     */
    private static final int STEP_VERIFY_SUPER_PASSWORD = 1;
    private static final int STEP_VERIFY_FEATURE_STATE = STEP_VERIFY_SUPER_PASSWORD + 1;
    private static final int STEP_SET_SUPER_PASSWORD = STEP_VERIFY_FEATURE_STATE + 1;

    private String mOldPassword;
    private String mNewPassword;
    private String mResult;

    public ChangeSuperPasswordTask(String oldPassword, String newPassword) {
        mOldPassword = oldPassword;
        mNewPassword = newPassword;
    }

    @Override
    public void execute() {
        executeTask(new WriteSuperPasswordTask(AbstractWritePasswordTask.WriteType.VERIFY, mOldPassword), STEP_VERIFY_SUPER_PASSWORD);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_VERIFY_SUPER_PASSWORD:
                Task task = new ReadFeatureStateTask();
                executeTask(task, STEP_VERIFY_FEATURE_STATE);
                break;
            case STEP_VERIFY_FEATURE_STATE: {
                FeatureStateCharacteristic state = ((ReadFeatureStateTask) mTask).getResult();
                // Example: a state flagged as a wrong password, or one without super access,
                // routes to onError while mStep is still the verify-state step. That step passes
                // the old-password error through unchanged.
                if (state.isWrongPassword() || !state.isSuperAccessEnabled()) {
                    onError(TaskError.CHANGE_PASSWORD_OLD_PASSWORD_ERROR);
                } else {
                    task = new SetSuperPasswordTask(mNewPassword);
                    executeTask(task, STEP_SET_SUPER_PASSWORD);
                }
                break;
            }
            case STEP_SET_SUPER_PASSWORD:
                // mResult is set only after the new super password is written, so getResult
                // returns null for a failed or unfinished change.
                mResult = mNewPassword;
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int error) {
        switch (mStep) {
            case STEP_VERIFY_SUPER_PASSWORD:
                mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                break;
            case STEP_VERIFY_FEATURE_STATE:
                if (error == TaskError.CHANGE_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(error);
                } else {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                }
                break;
            case STEP_SET_SUPER_PASSWORD:
                // A partial write keeps its own code so that callers can tell it apart from a
                // plain failure.
                if (error == TaskError.SET_PASSWORD_FAIL_PARTIALLY) {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL_PARTIALLY);
                } else {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                }
                break;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public String getResult() {
        return mResult;
    }
}
