/*
 * Resets tilt with a two-step read-modify-write. The task reads the current config, sets the
 * reset-tilt bit in that value and writes the whole array back, so every other config byte keeps
 * the value the device reported. mStep tells onDone which stage has just finished. An error from
 * either stage is reported as RESET_TILT_FAIL, and the lower-level code is dropped.
 */
package com.zalrirel.android.ble.service.w31x.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;

public class ResetTiltTask extends AbstractCombinedTask {
    private static final String TAG = "ResetTiltTask";
    private static final int STEP_READ_CONFIG = 0;
    private static final int STEP_RESET_TILT = 1;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void execute() {
        executeTask(new ReadConfigTask(), STEP_READ_CONFIG);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_CONFIG:
                // mTask is the task that just completed, so this cast holds only in this step.
                ConfigCharacteristic config = ((ReadConfigTask) mTask).getResult();
                config.setResetTilt(true);

                WriteConfigTask writeConfigTask = new WriteConfigTask();
                writeConfigTask.setData(config.getValue());
                executeTask(writeConfigTask, STEP_RESET_TILT);
                break;
            case STEP_RESET_TILT:
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        mTaskCallback.onError(TaskError.RESET_TILT_FAIL);
    }
}
