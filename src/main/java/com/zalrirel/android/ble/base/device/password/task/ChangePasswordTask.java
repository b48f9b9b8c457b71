/*
 * Changes the device's ordinary password as a chain of child tasks. It bonds, pauses two seconds,
 * proves the old password by writing it as the super password, and reads the feature state to
 * confirm it was accepted. It then writes the new password and recovers the security level. Each
 * child is started with a step constant, and onDone and onError branch on mStep to start the next
 * child or translate the failure. Two delayed messages on the device handler drive the pause and
 * guard the verify write; consumeMessage catches them and cancel removes them.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;

public class ChangePasswordTask extends AbstractCombinedTask {

    private static final String TAG = "ChangePasswordTask";
    /**
     * Message codes 20 and 21 sit apart from CheckPasswordTask's 10 and 11, which post to the same
     * device handler.
     */
    private static final int MSG_START_INDEX = 20;
    private static final int MSG_WAIT_TIMEOUT = MSG_START_INDEX;
    private static final int MSG_VERIFY_SUPER_PASSWORD_TIMEOUT = MSG_START_INDEX + 1;

    private static final int WAIT_TIMEOUT_SECONDS = 2;
    private static final int VERIFY_SUPER_PASSWORD_TIMEOUT_SECONDS = 6;

    private static final int STEP_CREATE_BOND = 0;
    private static final int STEP_WAIT_SEVERAL_SECONDS = STEP_CREATE_BOND + 1;
    private static final int STEP_BEGIN_VERIFY_SUPER_PASSWORD = STEP_WAIT_SEVERAL_SECONDS + 1;
    private static final int STEP_FINISH_VERIFY_SUPER_PASSWORD = STEP_BEGIN_VERIFY_SUPER_PASSWORD + 1;
    private static final int STEP_SET_PASSWORD = STEP_FINISH_VERIFY_SUPER_PASSWORD + 1;
    private static final int STEP_RECOVER_SECURITY_LEVEL = STEP_SET_PASSWORD + 1;

    private String mOldPassword;
    private String mNewPassword;
    private String mResult;

    public ChangePasswordTask(String oldPassword, String newPassword) {
        mOldPassword = oldPassword;
        mNewPassword = newPassword;
    }

    @Override
    public void execute() {
        executeTask(new CreateBondTask2(), STEP_CREATE_BOND);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // No child task runs during the pause, so only the wait message is taken and anything else
        // is left for other consumers.
        if (mStep == STEP_WAIT_SEVERAL_SECONDS) {
            if (msg.what == MSG_WAIT_TIMEOUT) {
                onDone();
                return true;
            }
            return false;
        } else if (mStep == STEP_BEGIN_VERIFY_SUPER_PASSWORD) {
            // If the verify write has not finished within six seconds, the child is cancelled and
            // the timeout error goes straight to the parent callback, bypassing the mapping in
            // onError.
            if (msg.what == MSG_VERIFY_SUPER_PASSWORD_TIMEOUT) {
                mTask.cancel();
                mTaskCallback.onError(TaskError.READ_TIMEOUT_BUT_REQUEST_REDUCE_SECURITY_LEVEL);
                return true;
            }
        }
        return super.consumeMessage(msg);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_CREATE_BOND:
                // Two seconds times 1000 gives a 2000 ms delay; the wait message then calls onDone
                // with mStep at the wait step.
                mDevice.getHandler().sendEmptyMessageDelayed(MSG_WAIT_TIMEOUT,
                        WAIT_TIMEOUT_SECONDS * 1000);
                mStep = STEP_WAIT_SEVERAL_SECONDS;
                break;
            case STEP_WAIT_SEVERAL_SECONDS:
                // The 6000 ms guard is armed before the verify write starts, so a write that never
                // answers still ends the task.
                mDevice.getHandler().sendEmptyMessageDelayed(MSG_VERIFY_SUPER_PASSWORD_TIMEOUT,
                        VERIFY_SUPER_PASSWORD_TIMEOUT_SECONDS * 1000);
                Task task = new WriteSuperPasswordTask(AbstractWritePasswordTask.WriteType.VERIFY, mOldPassword);
                executeTask(task, STEP_BEGIN_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                // Removing the guard once the write succeeds keeps a late timeout from cancelling
                // the feature-state read that follows.
                mDevice.getHandler().removeMessages(MSG_VERIFY_SUPER_PASSWORD_TIMEOUT);
                task = new ReadFeatureStateTask();
                executeTask(task, STEP_FINISH_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_FINISH_VERIFY_SUPER_PASSWORD: {
                FeatureStateCharacteristic state = ((ReadFeatureStateTask) mTask).getResult();
                // The write alone does not prove the old password; only a state that is not
                // flagged wrong and has super access lets the new password be set.
                if (state.isWrongPassword() || !state.isSuperAccessEnabled()) {
                    onError(TaskError.CHANGE_PASSWORD_OLD_PASSWORD_ERROR);
                } else {
                    task = new SetPasswordTask(mNewPassword);
                    executeTask(task, STEP_SET_PASSWORD);
                }
                break;
            }
            case STEP_SET_PASSWORD:
                // getResult stays null until the new password has been written, and keeps its
                // value even if the later recovery step fails.
                mResult = mNewPassword;
                task = new RecoverSecurityLevelIfNeedTask();
                executeTask(task, STEP_RECOVER_SECURITY_LEVEL);
                break;
            case STEP_RECOVER_SECURITY_LEVEL:
                onTaskDone();
                break;
        }
    }

    private void onTaskDone() {
        // The new password is stored in Settings only when the security level is reduced; either
        // way the parent is told the change is done.
        if (Settings.isSecurityLevelReduced(mDevice.getContext())) {
            Settings.saveDevicePassword(mDevice.getContext(), mDevice.getAddress(), mNewPassword);
        }
        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        switch (mStep) {
            case STEP_CREATE_BOND:
                if (error == com.zalrirel.android.ble.base.device.task.TaskError.CREATE_BOND_FAIL) {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL_BECAUSE_CREATE_BOND_FAIL);
                } else if (error == TaskError.CREATE_BOND_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL) {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL);
                } else {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                }
                break;
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                break;
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
                if (error == TaskError.CHANGE_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(error);
                } else {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                }
                break;
            case STEP_SET_PASSWORD:
                if (error == TaskError.SET_PASSWORD_FAIL_PARTIALLY) {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL_PARTIALLY);
                } else {
                    mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
                }
                break;
            // A failed security-level recovery still completes as success, because the new
            // password has already been written.
            case STEP_RECOVER_SECURITY_LEVEL:
                onTaskDone();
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

    @Override
    public void cancel() {
        super.cancel();
        // Both timeouts are removed so that neither fires into a cancelled task.
        mDevice.getHandler().removeMessages(MSG_WAIT_TIMEOUT);
        mDevice.getHandler().removeMessages(MSG_VERIFY_SUPER_PASSWORD_TIMEOUT);
    }
}
