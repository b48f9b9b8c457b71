/*
 * Verifies the admin password by writing it to the device in verify mode and then reading the
 * feature state, which must show no wrong-password flag and full access enabled. The password
 * comes from setPassword, from a password saved in Settings for this device's address when the
 * security level is reduced, or from a verify-password message sent after the listener is asked
 * for input. Steps below 10 form the normal path, whose failures go to the caller. Steps 10 and 11
 * try the saved password and, if it fails, fall back to asking the user. After a success at a
 * reduced level, the password is saved again.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;
import com.zalrirel.android.util.Attachments;

/**
 * 验证管理员密码
 */
public class VerifyAdminPasswordTask extends AbstractCombinedTask {
    private static final String TAG = "VerifyAdminPasswordTask";

    /**
     * This is the waiting step. Both failure paths return to it, so the next verify-password
     * message starts a new attempt.
     */
    private static final int STEP_WAIT_FOR_USER_INPUT = 0;

    private static final int STEP_BEGIN_VERIFY_ADMIN_PASSWORD = 1;
    private static final int STEP_FINISH_VERIFY_ADMIN_PASSWORD = 2;

    private static final int WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD = 10;
    private static final int WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD = 11;

    /**
     * Null until it is set by setPassword, read from Settings or taken from a message; onTaskDone
     * saves whatever value it holds at that point.
     */
    private String mPassword;

    public void setPassword(String password) {
        this.mPassword = password;
    }

    @Override
    public void execute() {
        // 如果没有提前设置好密码，则根据安全等级考虑下一步动作
        if (mPassword == null) {
            // A stored password is tried only at a reduced security level; at the normal level
            // this branch always asks the user.
            if (Settings.isSecurityLevelReduced(mDevice.getContext())) {
                // 如果从设置项取到密码，则用该密码直接验证，否则等用户输入密码
                mPassword = getPasswordFromSettings();
                if (mPassword == null) {
                    mStep = STEP_WAIT_FOR_USER_INPUT;
                    mDevice.notifyListener(AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
                } else {
                    executeTask(new WriteAdminPasswordTask(
                            AbstractWritePasswordTask.WriteType.VERIFY, mPassword),
                            WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD);
                }
            } else {
                mStep = STEP_WAIT_FOR_USER_INPUT;
                mDevice.getListener().
                        onUpdate(mDevice,
                                AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD,
                                null);
            }
        } else {
            // A preset password skips user input and the saved-password path, so any failure here
            // goes to the caller.
            executeTask(new WriteAdminPasswordTask(
                            AbstractWritePasswordTask.WriteType.VERIFY, mPassword),
                    STEP_BEGIN_VERIFY_ADMIN_PASSWORD);
        }
    }

    private String getPasswordFromSettings() {
        // Looks the password up by context and this device's address; a null result sends execute
        // to ask the user.
        return Settings.getDevicePassword(mDevice.getContext(), mDevice.getAddress());
    }

    @Override
    public boolean consumeMessage(Message msg) {
        switch (mStep) {
            case STEP_WAIT_FOR_USER_INPUT:
                // While waiting, only a verify-password message is accepted; any other message
                // returns false so it can be handled elsewhere.
                if (msg.what != AbstractPasswordBleDevice.MSG_VERIFY_PASSWORD) {
                    return false;
                }
                // msg.obj must hold Attachments with the password under attachment.password; a
                // password from a message always takes the normal path, never the saved-password
                // one.
                mPassword = (String) ((Attachments) msg.obj)
                        .get("attachment.password");
                executeTask(new WriteAdminPasswordTask(
                                AbstractWritePasswordTask.WriteType.VERIFY, mPassword),
                        STEP_BEGIN_VERIFY_ADMIN_PASSWORD);
                return true;
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD:
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD:
            case WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
            case WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
                // While a child runs, each message goes to it and its answer is returned.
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
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD:
                executeTask(new ReadFeatureStateTask(), STEP_FINISH_VERIFY_ADMIN_PASSWORD);
                break;
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD:
                FeatureStateCharacteristic characteristic =
                        ((ReadFeatureStateTask) mTask).getResult();
                // onError is called with mStep still at the finish step, so the caller receives
                // VERIFY_PASSWORD_OLD_PASSWORD_ERROR unchanged.
                if (characteristic.isWrongPassword() || !characteristic.isFullAccessEnabled()) {
                    // 用户输入的密码错误
                    onError(TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR);
                } else {
                    onTaskDone();
                }
                break;
            case WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
                executeTask(new ReadFeatureStateTask(),
                        WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD);
                break;
            case WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
                characteristic = ((ReadFeatureStateTask) mTask).getResult();
                // Unlike the normal path, a rejected saved password is not reported to the caller;
                // the user is asked instead.
                if (characteristic.isWrongPassword() || !characteristic.isFullAccessEnabled()) {
                    // 保存的密码不对，要求用户重新输入密码。
                    // mStep须要赋回初值，因为下一步又是消耗用户给予的密码
                    mStep = STEP_WAIT_FOR_USER_INPUT;
                    mDevice.notifyListener(AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
                } else {
                    onTaskDone();
                }
                break;
        }
    }

    private void onTaskDone() {
        // Example: at a reduced level, a password typed after a failed saved one is passed to
        // saveDevicePassword; at the normal level nothing is saved.
        if (Settings.isSecurityLevelReduced(mDevice.getContext())) {
            // 不论之前有没有存过密码，都再存一次
            Settings.saveDevicePassword(mDevice.getContext(), mDevice.getAddress(), mPassword);
        }
        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        switch (mStep) {
            case STEP_BEGIN_VERIFY_ADMIN_PASSWORD:
                // 在这里实际上是认为WRITE_ADMIN_PASSWORD_FAIL就是密码验证失败
                mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                break;
            case STEP_FINISH_VERIFY_ADMIN_PASSWORD:
                // 在这里实际上是认为READ_FEATURE_STATE_FAIL就是密码验证失败
                if (error == TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR) {
                    mTaskCallback.onError(error);
                } else {
                    // Any other finish-step error, such as a failed feature-state read, becomes
                    // VERIFY_PASSWORD_FAIL.
                    mTaskCallback.onError(TaskError.VERIFY_PASSWORD_FAIL);
                }
                break;
            case WAY_2_STEP_BEGIN_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
            case WAY_2_STEP_FINISH_VERIFY_ADMIN_PASSWORD_WITH_EXISTED_PASSWORD:
                // The saved password could not be checked, so the user is asked for it instead.
                mStep = STEP_WAIT_FOR_USER_INPUT;
                // Returning here skips the reset below, since mStep has just been set to the
                // waiting step.
                mDevice.notifyListener(AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD, null);
                return;
        }
        // mStep须要赋回初值，因为下一步又是消耗用户给予的密码
        mStep = STEP_WAIT_FOR_USER_INPUT;
    }
}
