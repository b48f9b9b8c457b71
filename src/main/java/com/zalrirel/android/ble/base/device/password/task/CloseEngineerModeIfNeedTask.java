/*
 * Reads the feature state and writes the close-engineer-mode command only when the device reports
 * engineer mode. A device not in that mode finishes after the single read.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.util.LogExt;

public class CloseEngineerModeIfNeedTask extends AbstractCombinedTask {

    private static final String TAG = "CloseEngineerModeIfNeedTask";

    private static final int STEP_READ_FEATURE_STATE = 0;
    private static final int STEP_CLOSE_ENGINEER_MODE = STEP_READ_FEATURE_STATE + 1;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void execute() {
        executeTask(new ReadFeatureStateTask(), STEP_READ_FEATURE_STATE);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_FEATURE_STATE: {
                // The cast holds because this step is only reached after the read task started in
                // execute.
                if (((ReadFeatureStateTask) mTask).getResult().isEngineerMode()) {
                    LogExt.d(TAG, "close engineer mode");
                    executeTask(new CloseEngineerModeTask(), STEP_CLOSE_ENGINEER_MODE);
                } else {
                    LogExt.d(TAG, "not engineer mode, do nothing");
                    mTaskCallback.onDone();
                }
                break;
            }
            case STEP_CLOSE_ENGINEER_MODE:
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int error) {
        // A failure of either the read or the write is reported under one code.
        mTaskCallback.onError(TaskError.CLOSE_ENGINEER_MODE_FAIL);
    }
}
