/*
 * Verifies only the super password. It uses a password given through setPassword or, if none is
 * given, asks the listener and waits for MSG_VERIFY_PASSWORD. The password is written to the super
 * password characteristic, and the feature state is then read to confirm super access. Success
 * calls the callback directly, with no SetPasswordTask and nothing stored; failures follow the
 * same error mapping as the combined verify task.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;
import com.zalrirel.android.util.Attachments;

public class VerifySuperPasswordTask extends AbstractCombinedTask {
    private static final String TAG = "VerifyPasswordTask";

    private static final int STEP_WAIT_FOR_USER_INPUT = 0;

    private static final int STEP_BEGIN_VERIFY_SUPER_PASSWORD = 1;
    private static final int STEP_FINISH_VERIFY_SUPER_PASSWORD = 2;

    /**
     * Stays null unless setPassword is called before execute; it is then overwritten by any
     * password the user enters.
     */
    private String mPassword;

    public void setPassword(String password) {
        mPassword = password;
    }

    @Override
    public void execute() {
        // With no preset password the listener is called directly, and the task waits in
        // consumeMessage.
        if(mPassword == null) {
            mStep = STEP_WAIT_FOR_USER_INPUT;
            // ask the user to enter the password
            mDevice.getListener().onUpdate(mDevice, AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
        } else {
            executeTask(new WriteSuperPasswordTask(
                    AbstractWritePasswordTask.WriteType.VERIFY, mPassword),
                    STEP_BEGIN_VERIFY_SUPER_PASSWORD);
        }
    }

    @Override
    public boolean consumeMessage(Message msg) {
        switch(mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                // the password entered by the user
                if (!(msg.what == AbstractPasswordBleDevice.MSG_VERIFY_PASSWORD)) {
                    // 不要预期的外来消息
                    return false;
                }
                // msg.obj must be an Attachments holding the password under "attachment.password".
                mPassword = (String) ((Attachments) msg.obj).get("attachment.password");

                // 暂时只需要启动验证超级密码任务
                executeTask(new WriteSuperPasswordTask(AbstractWritePasswordTask.WriteType.VERIFY, mPassword), STEP_BEGIN_VERIFY_SUPER_PASSWORD);

                return true;
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
                // Passes device messages to the running write or read sub-task.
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
        switch (mStep) {
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD: {
                executeTask(new ReadFeatureStateTask(), STEP_FINISH_VERIFY_SUPER_PASSWORD);
                break;
            }
            case STEP_FINISH_VERIFY_SUPER_PASSWORD: {
                FeatureStateCharacteristic characteristic = ((ReadFeatureStateTask)mTask).getResult();
                // Both checks must pass: a correct password with super access disabled still
                // counts as wrong. The own onError at this step forwards
                // VERIFY_PASSWORD_OLD_PASSWORD_ERROR.
                if (characteristic.isWrongPassword() || !characteristic.isSuperAccessEnabled()) {
                    // wrong password
                    onError(TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR);
                    return;
                }

                mTaskCallback.onDone();
                break;
            }
            default:
                // Do nothing
        }
    }

    @Override
    public void onError(int error) {
        switch(mStep) {
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD: {
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            }
            case STEP_FINISH_VERIFY_SUPER_PASSWORD: {
                // pass a wrong-password error through, report anything else as a general failure
                if(error == TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(error);
                } else {
                    mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                }
                break;
            }
            default:
                // Do nothing
        }
        // After any failure the task returns to waiting, so the next MSG_VERIFY_PASSWORD starts a
        // fresh attempt.
        mStep = STEP_WAIT_FOR_USER_INPUT;
    }
}
