/*
 * Switches the indicator by reading the config, setting or clearing bit 7 of byte 0 in the
 * returned array and writing the entire array back, so the other flags and bytes are preserved.
 * mStep selects the stage handled in onDone, and the indicator state defaults to off unless
 * setData is called before execute.
 */
package com.zalrirel.android.ble.service.w31x.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;

public class SetIndicatorTask extends AbstractCombinedTask {
    private static final String TAG = "SetIndicatorTask";
    private static final int STEP_READ_CONFIG = 0;
    private static final int STEP_SET_INDICATOR = 1;

    private boolean mIndicatorOn;
    private ConfigCharacteristic mResult;

    public void setData(boolean indicatorOn) {
        mIndicatorOn = indicatorOn;
    }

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
                // Only the value array changes here; config.isIndicatorOn() still shows the state
                // that was read until the value is parsed again.
                config.setIndicator(mIndicatorOn);

                WriteConfigTask writeConfigTask = new WriteConfigTask();
                writeConfigTask.setData(config.getValue());
                executeTask(writeConfigTask, STEP_SET_INDICATOR);
                break;
            case STEP_SET_INDICATOR:
                mResult = ((WriteConfigTask) mTask).getResult();
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        // Errors from the read and write stages are both reported as SET_INDICATOR_FAIL.
        mTaskCallback.onError(TaskError.SET_INDICATOR_FAIL);
    }

    /**
     * Returns null until the write stage has completed.
     */
    public ConfigCharacteristic getResult() {
        return mResult;
    }
}
