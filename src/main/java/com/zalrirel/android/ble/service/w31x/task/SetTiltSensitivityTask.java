/*
 * Sets the tilt sensitivity as a percentage. The task reads the config, converts the percent into
 * the raw byte stored at index 1 of the read value and writes the full array back, so the other
 * config bytes keep their device values. setData takes the percentage, with 0 meaning none.
 */
package com.zalrirel.android.ble.service.w31x.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;

public class SetTiltSensitivityTask extends AbstractCombinedTask {
    private static final String TAG = "SetTiltSensitivityTask";
    private static final int STEP_READ_CONFIG = 0;
    private static final int STEP_SET_TILT_SENSITIVITY = 1;

    private int mTiltSensitivity;
    private ConfigCharacteristic mResult;

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setData(int percent) {
        mTiltSensitivity = percent;
    }

    @Override
    public void execute() {
        executeTask(new ReadConfigTask(), STEP_READ_CONFIG);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_CONFIG:
                ConfigCharacteristic config = ((ReadConfigTask) mTask).getResult();
                // Example: 50% is stored as 160 - 50 = 110 (0x6E). The read value must have at
                // least two bytes, or this throws.
                config.setTiltSensitivity(mTiltSensitivity);

                WriteConfigTask writeConfigTask = new WriteConfigTask();
                writeConfigTask.setData(config.getValue());
                executeTask(writeConfigTask, STEP_SET_TILT_SENSITIVITY);
                break;
            case STEP_SET_TILT_SENSITIVITY:
                mResult = ((WriteConfigTask) mTask).getResult();
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        // Read and write failures are both reported as SET_TILT_SENSITIVITY_FAIL.
        mTaskCallback.onError(TaskError.SET_TILT_SENSITIVITY_FAIL);
    }

    /**
     * Null until the write stage completes, and then the characteristic used for the write.
     */
    public ConfigCharacteristic getResult() {
        return mResult;
    }
}
