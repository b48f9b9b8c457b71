/*
 * Changes the device password through a fixed chain of sub-tasks run by the combined-task base:
 * bond, pause, verify the old password by writing it as a super password, read the feature state
 * to confirm it was accepted, then write the new password. Each sub-task reports back through
 * onDone or onError while mStep still names the step that just ran. The switch there starts the
 * next sub-task through executeTask. Two delayed messages on the device handler act as timers;
 * consumeMessage catches them and cancel removes them. After full success getResult returns the
 * new password.
 */
package com.zalrirel.android.ble.service.heater.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.device.task.CreateBondTask;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;

public class ChangePasswordTask extends AbstractCombinedTask {

    private static final String TAG = ChangePasswordTask.class.getSimpleName();

    /**
     * Step numbers kept in mStep; onDone and onError switch on them to tell which sub-task just
     * finished.
     */
    private static final int STEP_CREATE_BOND = 0;
    private static final int STEP_WAIT_SEVERAL_SECONDS = 1;
    private static final int STEP_BEGIN_VERIFY_SUPER_PASSWORD = 2;
    private static final int STEP_FINISH_VERIFY_SUPER_PASSWORD = 3;
    private static final int STEP_SET_PASSWORD = 4;

    /**
     * Handler message codes for the two timers, matched on msg.what in consumeMessage.
     */
    private static final int MSG_START_INDEX = 20;
    private static final int MSG_WAIT_TIMEOUT = MSG_START_INDEX + 0;
    private static final int MSG_VERIFY_SUPER_PASSWORD_TIMEOUT = MSG_START_INDEX + 1;

    /**
     * Delays in seconds, multiplied by 1000 when posted: 2 gives a 2000 ms pause and 6 gives a
     * 6000 ms limit.
     */
    private static final int WAIT_TIMEOUT_SECONDS = 2;
    private static final int VERIFY_SUPER_PASSWORD_TIMEOUT_SECONDS = 6;

    private String mOldPassword;
    private String mNewPassword;
    /**
     * Stays null until the set-password step succeeds.
     */
    private String mResult;

    public ChangePasswordTask(String oldPassword, String newPassword) {
        mOldPassword = oldPassword;
        mNewPassword = newPassword;
    }

    @Override
    public void execute() {
        executeTask(new CreateBondTask(), STEP_CREATE_BOND);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // While pausing only the wait message ends the step; every other message is declined with
        // false rather than passed to the base class.
        if (mStep == STEP_WAIT_SEVERAL_SECONDS) {
            if (msg.what == MSG_WAIT_TIMEOUT) {
                onDone();
                return true;
            }
            return false;
        } else if (mStep == STEP_BEGIN_VERIFY_SUPER_PASSWORD) {
            if (msg.what == MSG_VERIFY_SUPER_PASSWORD_TIMEOUT) {
                // Verify took longer than 6 seconds: the running write is cancelled and the error
                // goes straight to the caller, bypassing this class's onError mapping.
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
                // After bonding no sub-task runs; the 2-second message reaches consumeMessage,
                // which calls onDone again and lands in the next case.
                mDevice.getHandler().sendEmptyMessageDelayed(MSG_WAIT_TIMEOUT, WAIT_TIMEOUT_SECONDS * 1000);
                mStep = STEP_WAIT_SEVERAL_SECONDS;
                break;
            case STEP_WAIT_SEVERAL_SECONDS:
                // The timer is posted before the write starts, so the 6-second limit covers the
                // whole write.
                mDevice.getHandler().sendEmptyMessageDelayed(MSG_VERIFY_SUPER_PASSWORD_TIMEOUT,
                        VERIFY_SUPER_PASSWORD_TIMEOUT_SECONDS * 1000);
                executeTask(new WriteSuperPasswordTask(AbstractWritePasswordTask.WriteType.VERIFY, mOldPassword),
                        STEP_BEGIN_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                // The write finished in time, so the timer is removed before it can trigger the
                // timeout path in consumeMessage.
                mDevice.getHandler().removeMessages(MSG_VERIFY_SUPER_PASSWORD_TIMEOUT);
                executeTask(new ReadFeatureStateTask(), STEP_FINISH_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
                FeatureStateCharacteristic result = ((ReadFeatureStateTask) mTask).getResult();
                // The old password counts as rejected if the device flags a wrong password or
                // super access is still off.
                if (result.isWrongPassword() || !result.isSuperAccessEnabled()) {
                    // Calls this class's own onError with mStep at
                    // STEP_FINISH_VERIFY_SUPER_PASSWORD, so the specific old-password error passes
                    // through unchanged.
                    onError(TaskError.CHANGE_PASSWORD_OLD_PASSWORD_ERROR);
                } else {
                    executeTask(new SetPasswordTask(mNewPassword), STEP_SET_PASSWORD);
                }
                break;
            case STEP_SET_PASSWORD:
                mResult = mNewPassword;
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int error) {
        // Maps sub-task errors to change-password codes; only the old-password error and a partial
        // set failure keep their own meaning, everything else becomes CHANGE_PASSWORD_FAIL.
        switch (mStep) {
            case STEP_CREATE_BOND:
                mTaskCallback.onError(TaskError.CHANGE_PASSWORD_FAIL);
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
        // Both timers are removed in addition to the base cancel.
        super.cancel();
        mDevice.getHandler().removeMessages(MSG_WAIT_TIMEOUT);
        mDevice.getHandler().removeMessages(MSG_VERIFY_SUPER_PASSWORD_TIMEOUT);
    }

}
