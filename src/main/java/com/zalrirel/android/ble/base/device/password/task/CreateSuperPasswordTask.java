/*
 * Runs super-password creation in two phases: it first asks the device listener for a new password
 * and waits, then hands the password carried by a create-password message to a
 * SetSuperPasswordTask child. mStep records the phase, and that decides which messages are taken,
 * whether the child's completion is passed on, and how the child's error codes are renamed for the
 * caller. A plain failure returns the task to waiting, so a later password message can start
 * another attempt.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.util.Attachments;

public class CreateSuperPasswordTask extends AbstractCombinedTask {
    private static final String TAG = "CreateSuperPasswordTask";

    private static final int STEP_WAIT_FOR_USER_INPUT = 0;
    private static final int STEP_SET_SUPER_PASSWORD = 1;

    public CreateSuperPasswordTask() {
    }

    @Override
    public void execute() {
        // Without this step, consumeMessage would not accept the create-password message that
        // answers the notification.
        mStep = STEP_WAIT_FOR_USER_INPUT;
        // 通知监听者需要用户输入新的超级密码
        mDevice.getListener().onUpdate(mDevice, AbstractPasswordBleDevice.UpdateType.NEED_CREATE_PASSWORD, null);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        switch (mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                if (msg.what != AbstractPasswordBleDevice.MSG_CREATE_PASSWORD) {
                    return false;
                }
                // msg.obj must hold Attachments, with the password under the key
                // attachment.password.new; any other object type makes the cast fail.
                final String newPassword = (String) ((Attachments) msg.obj)
                        .get("attachment.password.new");
                executeTask(new SetSuperPasswordTask(newPassword), STEP_SET_SUPER_PASSWORD);
                return true;
            case STEP_SET_SUPER_PASSWORD:
                return mTask.consumeMessage(msg);
        }
        return false;
    }

    @Override
    public void onDone() {
        // Completion counts only in the set phase; while waiting for input nothing is passed on.
        if (mStep == STEP_SET_SUPER_PASSWORD) {
            mTaskCallback.onDone();
        }
    }

    @Override
    public void onError(int error) {
        if (mStep == STEP_SET_SUPER_PASSWORD) {
            if (error == TaskError.SET_PASSWORD_FAIL) {
                // 回到等待用户输入，以便重新创建
                error = TaskError.CREATE_PASSWORD_FAIL;
                mStep = STEP_WAIT_FOR_USER_INPUT;
            } else if (error == TaskError.SET_PASSWORD_FAIL_PARTIALLY) {
                // 超级密码可能只写入了一部分
                error = TaskError.CREATE_PASSWORD_FAIL_PARTIALLY;
            }

            // Codes other than the two set-password failures pass through unchanged, and after a
            // partial failure the step stays at the set phase.
            mTaskCallback.onError(error);
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
