/*
 * Writes a password to the heater's super password characteristic, as a verify attempt or as a new
 * password according to the write type given at construction. SetPasswordTask uses it with CREATE
 * and VerifyPasswordTask with VERIFY, each following it with a feature state read. A failed write
 * reports WRITE_SUPER_PASSWORD_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;
import com.zalrirel.android.ble.service.heater.profile.SuperPasswordCharacteristic;

public class WriteSuperPasswordTask extends AbstractWritePasswordTask {

    private static final String TAG = "WriteSuperPasswordTask";

    public WriteSuperPasswordTask(WriteType type, String password) {
        super(type, password);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        SuperPasswordCharacteristic characteristic = (SuperPasswordCharacteristic)
                mDevice.getProfile().getService(HeaterService.sUuid).getCharacteristic(SuperPasswordCharacteristic.sUuid);
        // Only VERIFY and CREATE set a password; any other write type returns the characteristic
        // with whatever it already holds.
        switch (mWriteType) {
            case VERIFY:
                characteristic.setVerifyPassword(mPassword);
                break;
            case CREATE:
                characteristic.setNewPassword(mPassword);
                break;
        }
        return characteristic;
    }

    @Override
    protected int getTaskError() {
        // This TaskError is the imported password TaskError; SetPasswordTask's onError turns this
        // code into SET_PASSWORD_FAIL at its first step.
        return TaskError.WRITE_SUPER_PASSWORD_FAIL;
    }
}
