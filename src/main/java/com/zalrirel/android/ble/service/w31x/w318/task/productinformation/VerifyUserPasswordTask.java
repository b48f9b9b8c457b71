/*
 * Asks the app for a password, verifies it through VerifyPasswordTask and stores it once the
 * device accepts it. init must run before execute to choose the chain and set the encoded value.
 * execute raises NEED_VERIFY_PASSWORD and waits; consumeMessage takes the MSG_VERIFY_PASSWORD
 * reply and starts verification, and later messages are handed to that child.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.util.Attachments;

public class VerifyUserPasswordTask extends AbstractCombinedTask {

    private static final String TAG = "VerifyUserPasswordTask";

    private static final int STEP_WAIT_FOR_USER_INPUT = 0;
    private static final int STEP_VERIFY_PASSWORD = 1;

    private byte[] mEncodedPasswordValue;
    private boolean mHasAdminPassword;
    private String mUserPassword;

    void init(boolean hasAdminPassword,
              byte[] encodedPasswordValue) {
        mHasAdminPassword = hasAdminPassword;
        mEncodedPasswordValue = encodedPasswordValue;
    }

    @Override
    public void execute() {
        mStep = STEP_WAIT_FOR_USER_INPUT;
        // ask the listener for the password
        mDevice.notifyListener(AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        switch (mStep) {
            case STEP_WAIT_FOR_USER_INPUT: {
                // message carrying the password entered by the user
                if (msg.what == AbstractPasswordBleDevice.MSG_VERIFY_PASSWORD) {
                    // msg.obj must be an Attachments holding the text under this exact key, or the
                    // cast throws ClassCastException. A missing key gives a null password, which
                    // VerifyPasswordTask treats as "use the stored one".
                    mUserPassword = (String) ((Attachments) msg.obj).get("attachment.password");
                    executeTask(new VerifyPasswordTask(
                                    mHasAdminPassword, mEncodedPasswordValue,
                                    mUserPassword),
                            STEP_VERIFY_PASSWORD);
                    return true;
                } else {
                    // Any other message while waiting is reported as not consumed.
                    return false;
                }
            }
            default:
                return mTask.consumeMessage(msg);
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_VERIFY_PASSWORD: {
                // Storing only after success keeps a rejected entry from replacing the saved
                // password.
                storePassword();
                mTaskCallback.onDone();
            }
        }
    }

    private void storePassword() {
        Security.storePassword(
                mDevice.getContext(), mDevice.getAddress(),
                mUserPassword);
    }

    @Override
    public void onError(int error) {
        if (mStep == STEP_VERIFY_PASSWORD) {
            if (error == TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR) {
                mTaskCallback.onError(error);
            } else {
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
            }
        }
        // Any failure returns the task to waiting, so the next MSG_VERIFY_PASSWORD starts a fresh
        // attempt without another execute or listener prompt.
        mStep = STEP_WAIT_FOR_USER_INPUT;
    }
}
