/*
 * Writes the tilt sensitivity to the heater. getCharacteristic looks up the tilt sensitivity
 * characteristic in the heater service and sets the value given at construction, and the inherited
 * write logic sends it. A failed write reports WRITE_TILT_SENSITIVITY_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;
import com.zalrirel.android.ble.service.heater.profile.TiltSensitivityCharacteristic;

public class WriteTiltSensitivityTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = "WriteTiltSensitivityTask";

    private final int mSensitivity;

    public WriteTiltSensitivityTask(int sensitivity) {
        mSensitivity = sensitivity;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        TiltSensitivityCharacteristic characteristic = (TiltSensitivityCharacteristic)
                mDevice.getProfile().getService(HeaterService.sUuid).getCharacteristic(TiltSensitivityCharacteristic.sUuid);
        // The sensitivity is passed on as given; this task does not check its range.
        characteristic.setTiltSensitivity(mSensitivity);
        return characteristic;
    }

    @SuppressWarnings("unchecked")
    public TiltSensitivityCharacteristic getResult() {
        // Returns the inherited write result cast to TiltSensitivityCharacteristic.
        return (TiltSensitivityCharacteristic) mWriteResult;
    }

    @Override
    protected int getTaskError() {
        // WRITE_TILT_SENSITIVITY_FAIL comes from the heater TaskError in this package.
        return TaskError.WRITE_TILT_SENSITIVITY_FAIL;
    }
}
