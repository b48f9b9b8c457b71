/*
 * Reads the super-password characteristic of the heater service through the base read task, with
 * READ_SUPER_PASSWORD_FAIL as the error code.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;
import com.zalrirel.android.ble.service.heater.profile.SuperPasswordCharacteristic;

public class ReadSuperPasswordTask extends AbstractReadCharacteristicTask {

    private static final String TAG = ReadSuperPasswordTask.class.getSimpleName();

    public ReadSuperPasswordTask() {
        super(HeaterService.sUuid, SuperPasswordCharacteristic.sUuid, TaskError.READ_SUPER_PASSWORD_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Casts the base's stored read result; CheckPasswordTask checks hasPassword on it.
     */
    public SuperPasswordCharacteristic getResult() {
        return (SuperPasswordCharacteristic) mReadResult;
    }

}
