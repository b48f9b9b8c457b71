/*
 * Checks a password the user enters against the heater. execute asks the device listener for
 * input, and consumeMessage takes the password from an MSG_VERIFY_PASSWORD message. Depending on
 * mHasAdminPassword, the password is written as an admin or a super verify password, and a feature
 * state read then confirms it. On the super path, a confirmed password is then handed to
 * SetPasswordTask, which creates both passwords from it. Each failure is reported as
 * VERIFY_PASSWORD_OLD_PASSWORD_ERROR or VERIFY_PASSWORD_FAIL, and mStep returns to waiting so the
 * user can try again.
 */
package com.zalrirel.android.ble.service.heater.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.util.Attachments;

public class VerifyPasswordTask extends AbstractCombinedTask {

    private static final String TAG = "VerifyPasswordTask";

    /**
     * Step values kept in mStep; only STEP_WAIT_FOR_USER_INPUT reads a password from a message,
     * while every other step forwards messages to the running child.
     */
    private static final int STEP_WAIT_FOR_USER_INPUT = 0;
    private static final int STEP_BEGIN_VERIFY_SUPER_PASSWORD = 1;
    private static final int STEP_FINISH_VERIFY_SUPER_PASSWORD = 2;
    private static final int STEP_SET_PASSWORD = 3;
    private static final int STEP_BEGIN_VERIFY_ADMIN_PASSWORD = 4;
    private static final int STEP_FINISH_VERIFY_ADMIN_PASSWORD = 5;

    private String mPassword;
    /**
     * Chooses the admin path when true; it keeps its default false, the super path, unless
     * setHasAdminPassword is called before the password message arrives.
     */
    private boolean mHasAdminPassword;

    public VerifyPasswordTask() {

    }

    @Override
    public void execute() {
        // mStep is set before asking the listener, so that the reply in consumeMessage is taken as
        // the user's password.
        mStep = STEP_WAIT_FOR_USER_INPUT;
        // ask the listener for the password, which comes back through consumeMessage
        mDevice.getListener().onUpdate(mDevice, AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
    }

    @Override
    public boolean consumeMessage(Message message) {
        switch (mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                // Any other message while waiting falls out of the switch and returns false,
                // leaving it to other handlers.
                if (message.what == AbstractPasswordBleDevice.MSG_VERIFY_PASSWORD) {
                    // The cast assumes message.obj is an Attachments holding the password under
                    // "attachment.password".
                    mPassword = (String) ((Attachments) message.obj).get("attachment.password");
                    if (mHasAdminPassword) {
                        executeTask(new WriteAdminPasswordTask(
                                AbstractWritePasswordTask.WriteType.VERIFY, mPassword), STEP_BEGIN_VERIFY_ADMIN_PASSWORD);
                    } else {
                        executeTask(new WriteSuperPasswordTask(
                                AbstractWritePasswordTask.WriteType.VERIFY, mPassword), STEP_BEGIN_VERIFY_SUPER_PASSWORD);
                    }
                    return true;
                }
                break;
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD:
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD:
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
            case STEP_SET_PASSWORD:
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                // While a child task runs, messages go to that child, and its answer tells the
                // caller whether the message was used.
                return mTask.consumeMessage(message);
            default:
                return false;
        }
        return false;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setHasAdminPassword(boolean hasAdminPassword) {
        mHasAdminPassword = hasAdminPassword;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_FINISH_VERIFY_ADMIN_PASSWORD);
                break;
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD:
                FeatureStateCharacteristic characteristic =
                        ((ReadFeatureStateTask) mTask).getResult();
                // The admin password is rejected if the heater flags it as wrong or does not grant
                // full access.
                if (characteristic.isWrongPassword() || !characteristic.isFullAccessEnabled()) {
                    // Routed through this class's onError, which, with mStep at
                    // STEP_FINISH_VERIFY_ADMIN_PASSWORD, passes VERIFY_PASSWORD_OLD_PASSWORD_ERROR
                    // to the caller unchanged.
                    onError(TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR);
                } else {
                    mTaskCallback.onDone();
                }
                break;
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_FINISH_VERIFY_SUPER_PASSWORD);
                break;
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
                characteristic = ((ReadFeatureStateTask) mTask).getResult();
                if (characteristic.isWrongPassword() || !characteristic.isSuperAccessEnabled()) {
                    onError(TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR);
                } else {
                    // After the super password is confirmed, the same string is created as the new
                    // super and admin password.
                    executeTask(new SetPasswordTask(mPassword), STEP_SET_PASSWORD);
                }
                break;
            case STEP_SET_PASSWORD:
                // SetPasswordTask only calls onDone once both passwords are confirmed, so this
                // step means full success.
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        switch (mStep) {
            // Any SetPasswordTask error, full or partial, and any failed admin write are all
            // reported as VERIFY_PASSWORD_FAIL.
            case STEP_SET_PASSWORD:
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD:
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD:
                // A rejection raised in onDone keeps its code so the caller can tell a wrong
                // password apart from a failed read.
                if (errorCode == TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(errorCode);
                } else {
                    mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                }
                break;
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
                if (errorCode == TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(errorCode);
                } else {
                    mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                }
                break;

        }
        // Runs after every error, so the next MSG_VERIFY_PASSWORD message starts a new attempt; in
        // the waiting step itself no callback is made.
        mStep = STEP_WAIT_FOR_USER_INPUT;
    }
}
