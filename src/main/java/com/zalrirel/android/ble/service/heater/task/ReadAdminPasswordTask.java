/*
 * Reads the admin-password characteristic of the heater service through the base read task, with
 * READ_ADMIN_PASSWORD_FAIL as the error code.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.heater.profile.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class ReadAdminPasswordTask extends AbstractReadCharacteristicTask {

    private static final String TAG = ReadAdminPasswordTask.class.getSimpleName();

    public ReadAdminPasswordTask() {
        super(HeaterService.sUuid, AdminPasswordCharacteristic.sUuid, TaskError.READ_ADMIN_PASSWORD_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Casts the base's stored read result; CheckPasswordTask calls it after the read reports done.
     */
    public AdminPasswordCharacteristic getResult() {
        return (AdminPasswordCharacteristic) mReadResult;
    }

}
