/*
 * Switches the indicator setting by reading the configuration, calling setIndicator with the flag
 * given in setData, and writing the full value back. Because the write uses the freshly read
 * object, other settings are left as they were. The inherited mStep tells onDone whether the read
 * or the write has finished. If setData is never called, false is written.
 */
package com.zalrirel.android.ble.service.w31x.w318.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.task.TaskError;

public class SetIndicatorTask extends AbstractCombinedTask {
    private static final String TAG = "SetIndicatorTask";
    
    private static final int STEP_READ_CONFIG = 0;
    private static final int STEP_SET_INDICATOR = 1;
    
    private boolean mIndicatorOn;
    
    /**
     * Stays null until the write step completes.
     */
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
            config.setIndicator(mIndicatorOn);
            
            WriteConfigTask task = new WriteConfigTask();
            task.setData(config.getValue());
            executeTask(task, STEP_SET_INDICATOR);
            break;
        case STEP_SET_INDICATOR:
            mResult = ((WriteConfigTask) mTask).getResult();
            mTaskCallback.onDone();
            break;
        }
    }

    @Override
    public void onError(int error) {
        // A failure in either step is reported as SET_INDICATOR_FAIL, and the original code is
        // dropped.
        mTaskCallback.onError(TaskError.SET_INDICATOR_FAIL);
    }
    
    public ConfigCharacteristic getResult() {
        return mResult;
    }
}
