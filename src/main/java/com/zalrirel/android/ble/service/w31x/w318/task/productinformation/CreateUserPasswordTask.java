/*
 * Creates a password chosen by the user. execute tells the device listener a password is needed
 * and waits. consumeMessage takes the new password from a MSG_CREATE_PASSWORD message and starts
 * SetPasswordTask, and onDone stores that password through Security once setting succeeds. init
 * must run before execute, because the encoded value it supplies goes to SetPasswordTask.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.util.Attachments;

public class CreateUserPasswordTask extends AbstractCombinedTask {

    private static final String TAG = "CreateUserPasswordTask";
    private static final int STEP_WAIT_FOR_USER_INPUT = 0;
    private static final int STEP_SET_PASSWORD = 1;

    private byte[] mEncodedPasswordValue;
    private String mUserPassword;

    public CreateUserPasswordTask() {

    }

    void init(byte[] encodedPasswordValue) {
        mEncodedPasswordValue = encodedPasswordValue;
    }

    @Override
    public void execute() {
        // The step is set by hand because no sub-task has started yet, and consumeMessage depends
        // on it.
        mStep = STEP_WAIT_FOR_USER_INPUT;
        mDevice.getListener().onUpdate(mDevice, AbstractPasswordBleDevice.UpdateType.NEED_CREATE_PASSWORD, null);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        switch (mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                if (msg.what == AbstractPasswordBleDevice.MSG_CREATE_PASSWORD) {
                    // If the message has no password attachment, getBytes below throws.
                    mUserPassword = (String) ((Attachments) msg.obj).get("attachment.password.new");
                    executeTask(new SetPasswordTask(mEncodedPasswordValue, mUserPassword.getBytes(), false), STEP_SET_PASSWORD);
                    return true;
                }
                return false;
            case STEP_SET_PASSWORD:
                // While the password is being set, messages go to the running sub-task.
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
        // Completion is handled only in the set step.
        if (mStep == STEP_SET_PASSWORD) {
            storePassword();
            mTaskCallback.onDone();
        }
    }

    private void storePassword() {
        Security.storePassword(mDevice.getContext(), mDevice.getAddress(), mUserPassword);
    }

    @Override
    public void onError(int errorCode) {
        // Errors outside the set step are ignored.
        if (mStep == STEP_SET_PASSWORD) {
            switch (errorCode) {
                case TaskError.SET_PASSWORD_FAIL:
                    // A full failure goes back to waiting, so another MSG_CREATE_PASSWORD retries
                    // the set. A partial failure keeps the step, and other codes pass through
                    // unchanged.
                    mStep = STEP_WAIT_FOR_USER_INPUT;
                    errorCode = TaskError.CREATE_PASSWORD_FAIL;
                    break;
                case TaskError.SET_PASSWORD_FAIL_PARTIALLY:
                    errorCode = TaskError.CREATE_PASSWORD_FAIL_PARTIALLY;
                    break;
            }
            mTaskCallback.onError(errorCode);
        }
    }

}
