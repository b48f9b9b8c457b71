/*
 * Lets the user create the first password during connection. execute tells the device listener
 * that a password is needed, then waits; a MSG_CREATE_PASSWORD message carrying the new password
 * starts SetPasswordTask. On success the password is saved in Settings when the security level is
 * reduced, authentication is recorded and the task completes.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.util.Attachments;

public class CreatePasswordTask extends AbstractCombinedTask {
    private static final String TAG = "CreatePasswordTask";

    private static final int STEP_WAIT_FOR_USER_INPUT = 0;
    private static final int STEP_SET_PASSWORD = STEP_WAIT_FOR_USER_INPUT + 1;

    private String mPassword;

    @Override
    public void execute() {
        mStep = STEP_WAIT_FOR_USER_INPUT;
        mDevice.getListener().onUpdate(mDevice, AbstractPasswordBleDevice.UpdateType.NEED_CREATE_PASSWORD, null);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        switch (mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                if (msg.what == AbstractPasswordBleDevice.MSG_CREATE_PASSWORD) {
                    // The sender must attach the new password under this key.
                    mPassword = (String) ((Attachments) msg.obj).get("attachment.password.new");
                    executeTask(new SetPasswordTask(mPassword), STEP_SET_PASSWORD);
                    return true;
                }
                return false;
            case STEP_SET_PASSWORD:
                // While the write runs, messages go to it; in any other step nothing is consumed.
                return mTask.consumeMessage(msg);
            default:
                return false;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        // Callbacks outside the set-password step are ignored.
        if (mStep == STEP_SET_PASSWORD) {
            if (Settings.isSecurityLevelReduced(mDevice.getContext())) {
                Settings.saveDevicePassword(mDevice.getContext(), mDevice.getAddress(), mPassword);
            }
            Settings.setAuthentication(mDevice.getContext(), true);
            mTaskCallback.onDone();
        }
    }

    @Override
    public void onError(int error) {
        if (mStep == STEP_SET_PASSWORD) {
            switch (error) {
                case TaskError.SET_PASSWORD_FAIL:
                    // Wait for the user to enter a password again
                    mStep = STEP_WAIT_FOR_USER_INPUT;
                    // AbstractConnectingTaskHandler does not end the connection on
                    // CREATE_PASSWORD_FAIL, so the user can try again, whereas the partial failure
                    // below does end it.
                    error = TaskError.CREATE_PASSWORD_FAIL;
                    break;
                case TaskError.SET_PASSWORD_FAIL_PARTIALLY:
                    error = TaskError.CREATE_PASSWORD_FAIL_PARTIALLY;
                    break;
            }
            // Errors other than these two are passed on unchanged.
            mTaskCallback.onError(error);
        }
    }
}
