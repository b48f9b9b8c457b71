/*
 * Extends the base BLE device with password, device-name and engineer-mode operations. The public
 * request methods check argument lengths against limits read from the app's integer resources. Bad
 * input is reported at once through notifyError; otherwise a message carrying an Attachments
 * object is queued on mHandler. Finished tasks come back through handleTaskOnDone, which sends
 * each result to an update helper by task type. Task failures come back through handleTaskOnError,
 * which maps task error codes to this class's error codes. While the handler's predefined tasks
 * are still running, results are applied without listener callbacks.
 */
package com.zalrirel.android.ble.base.device.password;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.password.task.ChangePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.CheckFeatureStateTask;
import com.zalrirel.android.ble.base.device.password.task.CloseEngineerModeIfNeedTask;
import com.zalrirel.android.ble.base.device.password.task.DisconnectTaskHandler;
import com.zalrirel.android.ble.base.device.password.task.ReadFeatureStateTask;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.password.task.WriteNameTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.device.task.TaskHandler;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;

/**
 * The password ble device.
 */
public abstract class AbstractPasswordBleDevice extends AbstractBleDevice {

    /**
     * The Error.
     */
    public static class Error extends BleDevice.Error {
        /**
         * Starts at 20100 so these codes sit above the inherited ones, which run from 20000 to
         * 20006. The private START_INDEX hides the base field only inside this class. For example,
         * CLOSE_ENGINEER_MODE_FAIL is 20100 + 15 = 20115.
         */
        private static final int START_INDEX = 20100;
        /**
         * create password fail.
         */
        public static final int CREATE_PASSWORD_FAIL = START_INDEX + 0;
        /**
         * create password fail partially.
         */
        public static final int CREATE_PASSWORD_FAIL_PARTIALLY = START_INDEX + 1;
        /**
         * create password wrong value.
         */
        public static final int CREATE_PASSWORD_WRONG_VALUE = START_INDEX + 2;
        /**
         * verify password fail.
         */
        public static final int VERIFY_PASSWORD_FAIL = START_INDEX + 3;
        /**
         * verify password old password error.
         */
        public static final int VERIFY_PASSWORD_OLD_PASSWORD_ERROR = START_INDEX + 4;
        /**
         * change password fail.
         */
        public static final int CHANGE_PASSWORD_FAIL = START_INDEX + 5;
        /**
         * change password partially.
         */
        public static final int CHANGE_PASSWORD_FAIL_PARTIALLY = START_INDEX + 6;
        /**
         * change password old password error.
         */
        public static final int CHANGE_PASSWORD_OLD_PASSWORD_ERROR = START_INDEX + 7;
        /**
         * change password wrong value.
         */
        public static final int CHANGE_PASSWORD_NEW_PASSWORD_WRONG_VALUE = START_INDEX + 8;
        /**
         * set name fail.
         */
        public static final int SET_NAME_FAIL = START_INDEX + 9;
        /**
         * set name wrong value.
         */
        public static final int SET_NAME_WRONG_VALUE = START_INDEX + 10;

        /**
         * create bond fail but request reduce security level.
         */
        public static final int CREATE_BOND_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL = START_INDEX + 11;
        /**
         * change password fail because create bond fail.
         */
        public static final int CHANGE_PASSWORD_FAIL_BECAUSE_CREATE_BOND_FAIL = START_INDEX + 12;
        /**
         * change password fail but request reduce security level.
         */
        public static final int CHANGE_PASSWORD_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL = START_INDEX + 13;

        /**
         * read timeout but request reduce security level.
         */
        public static final int READ_TIMEOUT_BUT_REQUEST_REDUCE_SECURITY_LEVEL = START_INDEX + 14;

        /**
         * close engineer mode fail.
         */
        public static final int CLOSE_ENGINEER_MODE_FAIL = START_INDEX + 15;
    }

    /**
     * The Update Type.
     */
    public static class UpdateType extends BleDevice.UpdateType {
        /**
         * Starts at 10100, clear of the inherited update types 10000 to 10009, so one listener can
         * switch on both sets; ENGINEER_MODE is 10103.
         */
        private static final int START_INDEX = 10100;
        /**
         * need create password.
         */
        public static final int NEED_CREATE_PASSWORD = START_INDEX + 0;
        /**
         * need verify password.
         */
        public static final int NEED_VERIFY_PASSWORD = START_INDEX + 1;
        /**
         * password update.
         */
        public static final int PASSWORD = START_INDEX + 2;
        /**
         * device in engineer mode update.
         */
        public static final int ENGINEER_MODE = START_INDEX + 3;
    }

    /**
     * add attachment key.
     */
    public static final String ATTACHMENT_PASSWORD = "attachment.password";

    /**
     * add attachment key.
     */
    public static final String ATTACHMENT_NEW_PASSWORD = "attachment.password.new";

    /**
     * The request methods below send message codes 1100 to 1104 to mHandler. Each request carries
     * its Attachments as the message object, except the engineer-mode close, which is sent empty.
     */
    private static final int MSG_START_INDEX = 1100;
    /**
     * Create Password.
     */
    public static final int MSG_CREATE_PASSWORD = MSG_START_INDEX + 0;
    /**
     * Verify Password.
     */
    public static final int MSG_VERIFY_PASSWORD = MSG_START_INDEX + 1;
    /**
     * change Password.
     */
    public static final int MSG_CHANGE_PASSWORD = MSG_START_INDEX + 2;
    /**
     * set Name.
     */
    public static final int MSG_SET_NAME = MSG_START_INDEX + 3;
    /**
     * exit engineer mode.
     */
    public static final int MSG_CLOSE_ENGINEER_MODE = MSG_START_INDEX + 4;

    /**
     * PASSWORD_MIN_LENGTH.
     */
    private int PASSWORD_MIN_LENGTH;
    /**
     * PASSWORD_MAX_LENGTH.
     */
    private int PASSWORD_MAX_LENGTH;

    /**
     * NAME_MIN_LENGTH.
     */
    private int NAME_MIN_LENGTH;
    /**
     * NAME_MAX_LENGTH.
     */
    private int NAME_MAX_LENGTH;

    /**
     * 是否已经进入工程模式.
     */
    private boolean mEngineerMode;

    /**
     * 断开连接时发送的Task处理器.
     */
    private DisconnectTaskHandler mDisconnectTaskHandler;

    public AbstractPasswordBleDevice(
            final Context context,
            final BluetoothDevice device, final int rssi, final boolean available,
            final Looper looper, final boolean quitLooperWhenDestroy) {
        // initOthers must come after super(...), because it reads the inherited mContext to look
        // up the length limits.
        super(context, device, rssi, available, looper, quitLooperWhenDestroy);
        initOthers();
    }

    public AbstractPasswordBleDevice(
            final Context context,
            final BluetoothDevice device, final int rssi,
            final boolean available) {
        super(context, device, rssi, available);
        initOthers();
    }

    public AbstractPasswordBleDevice(final Context context, final String name, final String address, final Looper looper, final boolean quitLooperWhenDestroy) {
        super(context, name, address, looper, quitLooperWhenDestroy);
        initOthers();
    }

    public AbstractPasswordBleDevice(final Context context, final String name, final String address) {
        super(context, name, address);
        initOthers();
    }

    /**
     * 初始化一些操作.
     */
    private void initOthers() {
        // getIdentifier looks up each limit by resource name in the app's own package, so the app
        // must define all four integer resources. A missing name makes getIdentifier return 0, and
        // getInteger then throws Resources.NotFoundException, so construction fails.
        PASSWORD_MIN_LENGTH = mContext.getResources().getInteger(mContext.getResources().getIdentifier("password_min_length", "integer", mContext.getPackageName()));
        PASSWORD_MAX_LENGTH = mContext.getResources().getInteger(mContext.getResources().getIdentifier("password_max_length", "integer", mContext.getPackageName()));
        NAME_MIN_LENGTH = mContext.getResources().getInteger(mContext.getResources().getIdentifier("name_min_length", "integer", mContext.getPackageName()));
        NAME_MAX_LENGTH = mContext.getResources().getInteger(mContext.getResources().getIdentifier("name_max_length", "integer", mContext.getPackageName()));

    }

    /**
     * Skips initOthers, so all four length limits stay 0. With those limits the checks below
     * accept only empty strings, since any length above 0 exceeds the maximum.
     */
    protected AbstractPasswordBleDevice() {

    }



    @Override
    protected TaskHandler getTaskHandlerOfDisconnectingState() {
        // Created on first use and reused afterwards, so every disconnecting phase of this device
        // shares one DisconnectTaskHandler.
        if (mDisconnectTaskHandler == null) {
            mDisconnectTaskHandler = new DisconnectTaskHandler(this);
        }
        return mDisconnectTaskHandler;
    }

    /**
     * 创建新密码.
     *
     * @param newPassword newPassword.
     */
    public void createPassword(final String newPassword) {
        LogExt.d(getTag(), "createPassword(...)");
        // Pending create requests are removed before validation, so even a rejected call cancels
        // an earlier queued one.
        mHandler.removeMessages(MSG_CREATE_PASSWORD);
        // The length range is inclusive. With a minimum of 4 and a maximum of 8, lengths 4 to 8
        // pass, while 3 or 9 give a non-fatal wrong-value error and nothing is queued.
        if (newPassword ==  null || newPassword.length()  < PASSWORD_MIN_LENGTH || newPassword.length() > PASSWORD_MAX_LENGTH) {
            notifyError(Error.CREATE_PASSWORD_WRONG_VALUE, false);
            return;
        }
        Attachments attachments = new Attachments();
        attachments.put(ATTACHMENT_NEW_PASSWORD, newPassword);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CREATE_PASSWORD, attachments));
    }

    /**
     * 校验旧密码.
     *
     * @param oldPassword   oldPassword.
     */
    public void verifyPassword(final String oldPassword) {
        LogExt.d(getTag(), "verifyPassword(...)");
        mHandler.removeMessages(MSG_VERIFY_PASSWORD);
        // A null or out-of-range value is reported as an old-password error rather than
        // VERIFY_PASSWORD_FAIL, and nothing is queued.
        if (oldPassword ==  null || oldPassword.length()  < PASSWORD_MIN_LENGTH || oldPassword.length() > PASSWORD_MAX_LENGTH) {
            notifyError(Error.VERIFY_PASSWORD_OLD_PASSWORD_ERROR, false);
            return;
        }
        Attachments attachments = new Attachments();
        attachments.put(ATTACHMENT_PASSWORD, oldPassword);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_VERIFY_PASSWORD, attachments));
    }

    /**
     * 更改设备密码.
     *
     * @param oldPassword oldPassword.
     * @param newPassword newPassword.
     */
    public void changePassword(final String oldPassword, final String newPassword) {
        LogExt.d(getTag(), "changePassword(...)");
        mHandler.removeMessages(MSG_CHANGE_PASSWORD);
        // The old password is checked first, so when both are out of range only
        // CHANGE_PASSWORD_OLD_PASSWORD_ERROR is reported.
        if (oldPassword ==  null || oldPassword.length()  < PASSWORD_MIN_LENGTH || oldPassword.length() > PASSWORD_MAX_LENGTH) {
            notifyError(Error.CHANGE_PASSWORD_OLD_PASSWORD_ERROR, false);
            return;
        }
        if (newPassword ==  null || newPassword.length()  < PASSWORD_MIN_LENGTH || newPassword.length() > PASSWORD_MAX_LENGTH) {
            notifyError(Error.CHANGE_PASSWORD_NEW_PASSWORD_WRONG_VALUE, false);
            return;
        }
        Attachments attachments = new Attachments();
        // Both values travel in the one Attachments object, under the two public keys.
        attachments.put(ATTACHMENT_PASSWORD, oldPassword);
        attachments.put(ATTACHMENT_NEW_PASSWORD, newPassword);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_PASSWORD, attachments));
    }

    /**
     * 设置设备名称.
     *
     * @param name name.
     */
    public void setName(final String name) {
        LogExt.d(getTag(), "setName(" + name + ")");
        mHandler.removeMessages(MSG_SET_NAME);
        // Name length uses its own resource-defined limits, separate from the password limits.
        if (name ==  null || name.length()  < NAME_MIN_LENGTH || name.length() > NAME_MAX_LENGTH) {
            notifyError(Error.SET_NAME_WRONG_VALUE, false);
            return;
        }
        // A name equal to the current one is sent straight back as a NAME update with no device
        // write; the comparison is case-sensitive.
        if (name.equals(getName())) {
            notifyListener(UpdateType.NAME, name);
            return;
        }
        Attachments attachments = new Attachments();
        // The name is stored under a literal key, not under one of the public ATTACHMENT
        // constants.
        attachments.put("attachments.key.string", name);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_NAME, attachments));
    }

    /**
     * 是否已经进入工程模式.
     *
     * @return boolean.
     */
    public boolean isEngineerMode() {
        return mEngineerMode;
    }

    /**
     * 关闭工程模式.
     */
    public void closeEngineerMode() {
        // Unlike the other requests, no pending message is removed first and no attachments are
        // sent, so repeated calls queue repeated messages.
        mHandler.sendEmptyMessage(MSG_CLOSE_ENGINEER_MODE);
    }

    /**
     * 判断当前设备是否支持降低配对验证等级.
     *
     * @return boolean 是否支持.
     */
    public boolean supportAdjustSecurityLevel() {
        // The comparison is strict: a firmware version of exactly 2.0 returns false, while 2.1
        // returns true.
        return getProfile().getDeviceRevision().getFirmwareVersion() > 2.0f;

    }

    @Override
    protected void handleTaskOnDone(TaskHandler handler, Task task) {
        // While predefined tasks are still running, silent is true: results update state but the
        // listener is not told.
        boolean silent = !handler.isPredefinedTaskOver();
        // Task types are tested in order and only the first match runs; any task type not listed
        // here falls through to the base class.
        if (task instanceof ChangePasswordTask) {
            updatePasswordInternal(((ChangePasswordTask) task).getResult(), silent);
        } else if (task instanceof WriteNameTask) {
            updateNameInternal(((WriteNameTask) task).getResult().getName(), silent);
        } else if (task instanceof CheckFeatureStateTask) {
            updateEngineerModeInternal(((CheckFeatureStateTask) task).getResult().isEngineerMode(), silent);
        } else if (task instanceof ReadFeatureStateTask) {
            updateEngineerModeInternal(((ReadFeatureStateTask) task).getResult().isEngineerMode(), silent);
        } else if (task instanceof CloseEngineerModeIfNeedTask){
            // Finishing the close task counts as engineer mode being off; no result is read from
            // the task.
            updateEngineerModeInternal(false, silent);
        } else {
            super.handleTaskOnDone(handler, task);
        }
    }

    /**
     * 更新工程模式成员变量.
     *
     * @param inEngineerMode 工程模式开关状态.
     * @param silent     为true时不进行状态回调.
     */
    private void updateEngineerModeInternal(boolean inEngineerMode, boolean silent) {
        LogExt.d(getTag(), "updateEngineerModeInternal(" + inEngineerMode + ", " + silent + ")");
        // Only a real change is stored and reported. Because a silent change still updates the
        // field, a later report of the same value sends nothing. For example, if a predefined task
        // sets true silently and a later CheckFeatureStateTask also returns true, the listener is
        // never told.
        if (mEngineerMode != inEngineerMode) {
            mEngineerMode = inEngineerMode;
            if (!silent) {
                notifyListener(UpdateType.ENGINEER_MODE, inEngineerMode);
            }
        } else {
            LogExt.d(getTag(), "no change, do nothing");
        }
    }

    @Override
    protected void handleTaskOnError(TaskHandler handler, Task task, int error) {
        // map task error codes to device error codes
        switch (error) {
            // Name failures and ordinary password failures are reported as non-fatal. The
            // engineer-mode close failure and the bond and security-level cases further down are
            // reported with fatal set to true.
            case TaskError.WRITE_NAME_FAIL:
                notifyError(Error.SET_NAME_FAIL, false);
                break;
            case TaskError.CHANGE_PASSWORD_FAIL:
                notifyError(Error.CHANGE_PASSWORD_FAIL, false);
                break;
            case TaskError.CHANGE_PASSWORD_FAIL_PARTIALLY:
                notifyError(Error.CHANGE_PASSWORD_FAIL_PARTIALLY, false);
                break;
            case TaskError.CHANGE_PASSWORD_OLD_PASSWORD_ERROR:
                notifyError(Error.CHANGE_PASSWORD_OLD_PASSWORD_ERROR, false);
                break;
            case TaskError.CLOSE_ENGINEER_MODE_FAIL:
                notifyError(Error.CLOSE_ENGINEER_MODE_FAIL, true);
                break;
            case TaskError.CREATE_BOND_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL:
                notifyError(Error.CREATE_BOND_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL, true);
                break;
            case TaskError.CHANGE_PASSWORD_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL:
                notifyError(Error.CHANGE_PASSWORD_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL, true);
                break;
            case TaskError.CHANGE_PASSWORD_FAIL_BECAUSE_CREATE_BOND_FAIL:
                notifyError(Error.CHANGE_PASSWORD_FAIL_BECAUSE_CREATE_BOND_FAIL, true);
                break;
            case TaskError.READ_TIMEOUT_BUT_REQUEST_REDUCE_SECURITY_LEVEL:
                notifyError(Error.READ_TIMEOUT_BUT_REQUEST_REDUCE_SECURITY_LEVEL, true);
                break;
            default:
                // Any error code not mapped above is left to the base class.
                super.handleTaskOnError(handler, task, error);
                break;
        }
    }

    /**
     * As with engineer mode, a true silent suppresses the PASSWORD update, which is the case while
     * predefined tasks are still running.
     */
    protected void updatePasswordInternal(final String password, boolean silent) {
        // The password is kept out of the log line and is not stored here. Unlike engineer mode,
        // the value is reported even when it has not changed.
        LogExt.d(getTag(), "updatePasswordInternal(..., " + silent + ")");
        if (!silent) {
            notifyListener(UpdateType.PASSWORD, password);
        }
    }

}
