/*
 * Reads the power characteristic of the heater service through the base read task, reporting
 * READ_POWER_FAIL on failure.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;
import com.zalrirel.android.ble.service.heater.profile.PowerCharacteristic;

public class ReadPowerTask extends AbstractReadCharacteristicTask {

    private static final String TAG = ReadPowerTask.class.getSimpleName();

    public ReadPowerTask() {
        super(HeaterService.sUuid, PowerCharacteristic.sUuid, TaskError.READ_POWER_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Casts the base's stored read result to the power type.
     */
    public PowerCharacteristic getResult() {
        return (PowerCharacteristic) mReadResult;
    }

}
