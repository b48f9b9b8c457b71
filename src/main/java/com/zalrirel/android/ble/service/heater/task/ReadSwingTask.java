/*
 * Reads the swing characteristic of the heater service through the base read task, reporting
 * READ_SHAKE_FAIL on failure.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;
import com.zalrirel.android.ble.service.heater.profile.SwingCharacteristic;

public class ReadSwingTask extends AbstractReadCharacteristicTask {

    private static final String TAG = ReadSwingTask.class.getSimpleName();

    public ReadSwingTask() {
        super(HeaterService.sUuid, SwingCharacteristic.sUuid, TaskError.READ_SHAKE_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Casts the base's stored read result to the swing type.
     */
    public SwingCharacteristic getResult() {
        return (SwingCharacteristic) mReadResult;
    }

}
