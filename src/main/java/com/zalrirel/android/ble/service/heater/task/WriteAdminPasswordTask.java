/*
 * Writes a password to the heater's admin password characteristic, as a verify attempt or as a new
 * password according to the write type given at construction. SetPasswordTask uses it with CREATE
 * and VerifyPasswordTask with VERIFY. A failed write reports WRITE_ADMIN_PASSWORD_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.password.task.AbstractWritePasswordTask;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.heater.profile.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class WriteAdminPasswordTask extends AbstractWritePasswordTask {

    private final static String TAG = "WriteAdminPasswordTask";

    public WriteAdminPasswordTask(WriteType type, String password) {
        super(type, password);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        AdminPasswordCharacteristic characteristic = (AdminPasswordCharacteristic)
                mDevice.getProfile().getService(HeaterService.sUuid).getCharacteristic(AdminPasswordCharacteristic.sUuid);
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
        // This TaskError is the imported password TaskError, not the heater class in this package.
        return TaskError.WRITE_ADMIN_PASSWORD_FAIL;
    }
}
