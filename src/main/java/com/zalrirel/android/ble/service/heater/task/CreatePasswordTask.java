/*
 * Lets the user create a password. execute tells the device listener a password is needed and
 * waits; an MSG_CREATE_PASSWORD message carrying the new password starts a SetPasswordTask.
 * Success ends the task. A plain set failure returns to waiting so another password can be sent,
 * while a partial failure is reported without going back.
 */
package com.zalrirel.android.ble.service.heater.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.util.Attachments;

public class CreatePasswordTask extends AbstractCombinedTask {

    private static final String TAG = CreatePasswordTask.class.getSimpleName();

    private static final int STEP_WAIT_FOR_USER_INPUT = 0;
    private static final int STEP_SET_PASSWORD = 1;

    @Override
    public void execute() {
        // Nothing is started here; the task idles until the user's input arrives as a handler
        // message.
        mStep = STEP_WAIT_FOR_USER_INPUT;
        mDevice.getListener().onUpdate(mDevice, AbstractPasswordBleDevice.UpdateType.NEED_CREATE_PASSWORD, null);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        switch (mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                // Messages other than the create request are declined while waiting.
                if (msg.what != AbstractPasswordBleDevice.MSG_CREATE_PASSWORD) {
                    return false;
                }
                // msg.obj must be an Attachments holding the password under
                // "attachment.password.new".
                String newPassword = (String) ((Attachments) msg.obj).get("attachment.password.new");
                executeTask(new SetPasswordTask(newPassword), STEP_SET_PASSWORD);
                return true;
            case STEP_SET_PASSWORD:
                // During the write every message goes to the SetPasswordTask.
                return mTask.consumeMessage(msg);
        }
        return false;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                // No sub-task runs while waiting, so there is nothing to report.
                break;
            case STEP_SET_PASSWORD:
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int error) {
        switch (mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                break;
            case STEP_SET_PASSWORD:
                // SET_PASSWORD_FAIL resets to waiting and becomes CREATE_PASSWORD_FAIL;
                // SET_PASSWORD_FAIL_PARTIALLY becomes CREATE_PASSWORD_FAIL_PARTIALLY with the step
                // kept; other codes pass unchanged.
                if (error == TaskError.SET_PASSWORD_FAIL) {
                    mStep = STEP_WAIT_FOR_USER_INPUT;
                    error = TaskError.CREATE_PASSWORD_FAIL;
                } else if (error == TaskError.SET_PASSWORD_FAIL_PARTIALLY) {
                    error = TaskError.CREATE_PASSWORD_FAIL_PARTIALLY;
                }
                mTaskCallback.onError(error);
                break;
        }
    }

}
