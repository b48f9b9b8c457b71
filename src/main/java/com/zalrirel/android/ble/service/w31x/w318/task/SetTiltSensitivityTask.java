/*
 * Sets tilt sensitivity by reading the configuration, calling setTiltSensitivity with the value
 * given in setData, and writing the whole value back so that other fields keep the values just
 * read. The inherited mStep tells onDone which sub-task has finished, and getResult returns the
 * characteristic held by the write task. If setData is never called, 0 is passed.
 */
package com.zalrirel.android.ble.service.w31x.w318.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.task.TaskError;

public class SetTiltSensitivityTask extends AbstractCombinedTask {
    private static final String TAG = "SetTiltSensitivityTask";
    
    private static final int STEP_READ_CONFIG = 0;
    private static final int STEP_SET_TILT_SENSITIVITY = 1;
    
    private int mTiltSensitivity;
    
    /**
     * Stays null until the write step completes.
     */
    private ConfigCharacteristic mResult;

    @Override
    protected String getTag() {
        return TAG;
    }
    
    public void setData(int tiltSensitivity) {
        mTiltSensitivity = tiltSensitivity;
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
            // No range check is done here; the value goes to ConfigCharacteristic exactly as it
            // was given.
            config.setTiltSensitivity(mTiltSensitivity);
            
            WriteConfigTask task = new WriteConfigTask();
            task.setData(config.getValue());
            executeTask(task, STEP_SET_TILT_SENSITIVITY);
            break;
        case STEP_SET_TILT_SENSITIVITY:
            mResult = ((WriteConfigTask) mTask).getResult();
            mTaskCallback.onDone();
            break;
        }
    }

    @Override
    public void onError(int error) {
        // A failure in either step is reported as SET_TILT_SENSITIVITY_FAIL, and the original code
        // is dropped.
        mTaskCallback.onError(TaskError.SET_TILT_SENSITIVITY_FAIL);
    }
    
    public ConfigCharacteristic getResult() {
        return mResult;
    }
}
