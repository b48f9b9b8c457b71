/*
 * Reads the device-name characteristic of the heater service through the base read task, reporting
 * READ_NAME_FAIL on failure.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.heater.profile.DeviceNameCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class ReadNameTask extends AbstractReadCharacteristicTask {

    private static final String TAG = ReadNameTask.class.getSimpleName();

    public ReadNameTask() {
        super(HeaterService.sUuid, DeviceNameCharacteristic.sUuid, TaskError.READ_NAME_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Casts the base's stored read result to the name type.
     */
    public DeviceNameCharacteristic getResult() {
        return (DeviceNameCharacteristic) mReadResult;
    }

}
