/*
 * Reads the countdown characteristic of the heater service through the base read task, reporting
 * READ_OFF_TIME_FAIL on failure.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.heater.profile.CountdownCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class ReadHeaterTimerTask extends AbstractReadCharacteristicTask {

    private static final String TAG = ReadHeaterTimerTask.class.getSimpleName();

    public ReadHeaterTimerTask() {
        super(HeaterService.sUuid, CountdownCharacteristic.sUuid, TaskError.READ_OFF_TIME_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Casts the base's stored read result to the countdown type.
     */
    public CountdownCharacteristic getResult() {
        return (CountdownCharacteristic) mReadResult;
    }

}
