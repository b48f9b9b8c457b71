/*
 * Resets tilt by reading, changing and writing back the configuration. It reads the current
 * config, sets the reset-tilt flag on the object that was read, and writes that object's full
 * value back, so other settings keep the values just read. mStep and mTask, inherited from
 * AbstractCombinedTask, tell onDone which sub-task has finished.
 */
package com.zalrirel.android.ble.service.w31x.w318.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.task.TaskError;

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
            ConfigCharacteristic config = ((ReadConfigTask) mTask).getResult();
            config.setResetTilt(true);
            
            WriteConfigTask task = new WriteConfigTask();
            task.setData(config.getValue());
            executeTask(task, STEP_RESET_TILT);
            break;
        case STEP_RESET_TILT:
            mTaskCallback.onDone();
            break;
        }
    }

    @Override
    public void onError(int error) {
        // An error in either the read or the write is reported as RESET_TILT_FAIL, and the
        // incoming code is not passed on.
        mTaskCallback.onError(TaskError.RESET_TILT_FAIL);
    }
}
