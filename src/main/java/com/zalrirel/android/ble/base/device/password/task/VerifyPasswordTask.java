/*
 * Verifies a password on the device. It writes the password to the admin or super password
 * characteristic, depending on setHasAdminPassword, then reads the feature state to see whether
 * access was granted. When the security level is reduced, it first tries a password stored in
 * Settings for this device address. If none is stored, or the device rejects it, the listener is
 * asked for input and consumeMessage waits for MSG_VERIFY_PASSWORD. After a successful super
 * check, the same password is also written with SetPasswordTask. On success, authentication is
 * recorded before the callback's onDone. Every failure ends with the task waiting for input again.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;
import com.zalrirel.android.util.Attachments;

public class VerifyPasswordTask extends AbstractCombinedTask {
    private static final String TAG = "VerifyPasswordTask";

    /**
     * Step values are only compared with each other, so they just need to be distinct; 0 means
     * waiting for the user. The WAY_2 steps form the stored-password path, where a rejected
     * password leads to a new prompt instead of an error.
     */
    private static final int STEP_BEGIN_VERIFY_ADMIN_PASSWORD = 4;
    private static final int STEP_FINISH_VERIFY_ADMIN_PASSWORD = 5;
    private static final int WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD = 10;
    private static final int WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD = 11;

    private static final int STEP_BEGIN_VERIFY_SUPER_PASSWORD = 1;
    private static final int STEP_FINISH_VERIFY_SUPER_PASSWORD = 2;
    private static final int STEP_SET_PASSWORD = 3;
    private static final int WAY_2_STEP_BEGIN_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD = 12;
    private static final int WAY_2_STEP_FINISH_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD = 13;

    private static final int STEP_WAIT_FOR_USER_INPUT = 0;

    /**
     * Defaults to false, so the super password path runs unless setHasAdminPassword(true) is
     * called before execute.
     */
    private boolean mHasAdminPassword;
    /**
     * Comes either from Settings or from the user's message; it is reused by SetPasswordTask and
     * saved by onTaskDone.
     */
    private String mPassword;

    @Override
    public void execute() {
        // Only at the reduced level may a stored password be tried without asking the user.
        if(Settings.isSecurityLevelReduced(mDevice.getContext())) {
            mPassword = getPasswordFromSettings();

            // A null result means nothing is stored for this device address, so the task falls
            // back to asking the user.
            if(mPassword == null) {
                mStep = STEP_WAIT_FOR_USER_INPUT;
                // ask the user to enter the password
                mDevice.notifyListener(AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
            } else {
                if(mHasAdminPassword) {
                    executeTask(new WriteAdminPasswordTask(
                            AbstractWritePasswordTask.WriteType.VERIFY, mPassword),
                            WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD);
                } else {
                    executeTask(new WriteSuperPasswordTask(
                            AbstractWritePasswordTask.WriteType.VERIFY, mPassword),
                            WAY_2_STEP_BEGIN_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD);
                }
            }
        } else {
            // At the normal security level the user is always prompted.
            mStep = STEP_WAIT_FOR_USER_INPUT;
            mDevice.notifyListener(AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
        }
    }

    private String getPasswordFromSettings() {
        return Settings.getDevicePassword(mDevice.getContext(), mDevice.getAddress());
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // While waiting, only MSG_VERIFY_PASSWORD is accepted. In any running step the message is
        // handed to the current sub-task so its replies reach it. Returning false tells the caller
        // the message was not used.
        switch(mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                // the password entered by the user
                if (!(msg.what == AbstractPasswordBleDevice.MSG_VERIFY_PASSWORD)) {
                    // 不要预期的外来消息
                    return false;
                }
                // msg.obj must be an Attachments, or this cast throws; the password is read under
                // the key "attachment.password".
                mPassword = (String) ((Attachments) msg.obj).get("attachment.password");

                // Makes the same admin/super choice as execute but uses the normal steps, so a
                // rejected password from the user ends in an error rather than another prompt.
                if(mHasAdminPassword) {
                    executeTask(new WriteAdminPasswordTask(AbstractWritePasswordTask.WriteType.VERIFY, mPassword), STEP_BEGIN_VERIFY_ADMIN_PASSWORD);
                } else {
                    executeTask(new WriteSuperPasswordTask(AbstractWritePasswordTask.WriteType.VERIFY, mPassword), STEP_BEGIN_VERIFY_SUPER_PASSWORD);
                }

                return true;
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD:
            case STEP_FINISH_VERIFY_SUPER_PASSWORD:
            case STEP_SET_PASSWORD:
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD:
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD:
            case WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
            case WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
            case WAY_2_STEP_BEGIN_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD:
            case WAY_2_STEP_FINISH_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD:
                return mTask.consumeMessage(msg);
            default:
                return false;
        }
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
        // Each BEGIN step follows its password write with a feature-state read; each FINISH step
        // checks that read's result.
        switch (mStep) {
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD: {
                executeTask(new ReadFeatureStateTask(), STEP_FINISH_VERIFY_ADMIN_PASSWORD);
                break;
            }
            case WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD: {
                executeTask(new ReadFeatureStateTask(), WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD);
                break;
            }
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD: {
                executeTask(new ReadFeatureStateTask(), STEP_FINISH_VERIFY_SUPER_PASSWORD);
                break;
            }
            case WAY_2_STEP_BEGIN_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD: {
                executeTask(new ReadFeatureStateTask(), WAY_2_STEP_FINISH_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD);
                break;
            }
            case STEP_FINISH_VERIFY_SUPER_PASSWORD: {
                FeatureStateCharacteristic characteristic = ((ReadFeatureStateTask)mTask).getResult();
                // For the super path, the device must report a correct password and super access
                // enabled. This call goes to this task's own onError, which at this step passes
                // the wrong-password error through to the callback; the return skips
                // SetPasswordTask.
                if (characteristic.isWrongPassword() || !characteristic.isSuperAccessEnabled()) {
                    // wrong password
                    onError(TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR);
                    return;
                }
                // A successful super check writes the same password again; onTaskDone runs once
                // that write reports back at STEP_SET_PASSWORD.
                executeTask(new SetPasswordTask(mPassword), STEP_SET_PASSWORD);
                break;
            }
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD: {
                FeatureStateCharacteristic characteristic = ((ReadFeatureStateTask)mTask).getResult();
                // The admin path needs full access instead of super access; with both checks
                // passing, no SetPasswordTask is run.
                if(characteristic.isWrongPassword() || !characteristic.isFullAccessEnabled()) {
                    onError(TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR);
                    return;
                }

                onTaskDone();

                break;
            }
            case WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD: {
                FeatureStateCharacteristic characteristic = ((ReadFeatureStateTask)mTask).getResult();
                if(characteristic.isWrongPassword() || !characteristic.isFullAccessEnabled()) {
                    // A rejected stored password is not reported as an error. The task switches to
                    // waiting and prompts the user, whose answer then goes through the normal
                    // steps. The stored value is left in Settings.
                    mStep = STEP_WAIT_FOR_USER_INPUT;
                    mDevice.notifyListener(AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
                    break;
                }
                onTaskDone();
                break;
            }
            case WAY_2_STEP_FINISH_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD: {
                FeatureStateCharacteristic characteristic = ((ReadFeatureStateTask)mTask).getResult();
                if(characteristic.isWrongPassword() || !characteristic.isSuperAccessEnabled()) {
                    mStep = STEP_WAIT_FOR_USER_INPUT;
                    mDevice.notifyListener(AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
                    break;
                }
                executeTask(new SetPasswordTask(mPassword), STEP_SET_PASSWORD);
                break;
            }
            case STEP_SET_PASSWORD: {
                onTaskDone();
                break;
            }
            default:
                // Do nothing
        }
    }

    /**
     * Saves the password only at the reduced level, so a later execute can skip the prompt. The
     * authentication flag is set at either level.
     */
    private void onTaskDone() {
        if(Settings.isSecurityLevelReduced(mDevice.getContext())) {
            Settings.saveDevicePassword(mDevice.getContext(), mDevice.getAddress(), mPassword);
        }
        Settings.setAuthentication(mDevice.getContext(), true);

        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        // Every step reports VERIFY_PASSWORD_FAIL, except the two normal FINISH steps, which pass
        // VERIFY_PASSWORD_OLD_PASSWORD_ERROR through unchanged. While waiting for input (the
        // default case) nothing is reported.
        switch(mStep) {
            case STEP_BEGIN_VERIFY_SUPER_PASSWORD: {
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            }
            case STEP_SET_PASSWORD: {
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            }
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD: {
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            }
            case WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
            case WAY_2_STEP_BEGIN_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD:
            case WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
            case WAY_2_STEP_FINISH_VERIFY_SUPER_PASSWORD_WITH_EXISTED_PASSWORD: {
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            }
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD : {
                // pass a wrong-password error through, report anything else as a general failure
                if(error == TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(error);
                } else {
                    mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                }
                break;
            }
            case STEP_FINISH_VERIFY_SUPER_PASSWORD: {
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
        // Resetting to the waiting step lets consumeMessage accept a new password from the user
        // after any failure.
        mStep = STEP_WAIT_FOR_USER_INPUT;
    }
}
