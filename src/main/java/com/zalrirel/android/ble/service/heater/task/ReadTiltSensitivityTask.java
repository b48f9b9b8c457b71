/*
 * Reads the tilt-sensitivity characteristic of the heater service through the base read task,
 * reporting READ_TILT_SENSITIVITY_FAIL on failure.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;
import com.zalrirel.android.ble.service.heater.profile.TiltSensitivityCharacteristic;

public class ReadTiltSensitivityTask extends AbstractReadCharacteristicTask {

    private static final String TAG = ReadTiltSensitivityTask.class.getSimpleName();

    public ReadTiltSensitivityTask() {
        super(HeaterService.sUuid, TiltSensitivityCharacteristic.sUuid, TaskError.READ_TILT_SENSITIVITY_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Casts the base's stored read result; ReadTiltSensitivityTask2 checks its validity.
     */
    public TiltSensitivityCharacteristic getResult() {
        return (TiltSensitivityCharacteristic) mReadResult;
    }

}
