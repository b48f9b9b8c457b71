/*
 * Changes the automatic-timer flag by reading the config, setting or clearing bit 1 of byte 3 in
 * the returned value, and writing the full array back, so every other setting stays as the device
 * reported it. setData should be called before execute; otherwise the field's default, false, is
 * written.
 */
package com.zalrirel.android.ble.service.w31x.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;

public class SetAutomaticTimerTask extends AbstractCombinedTask {
    private static final String TAG = "SetAutomaticTimerTask";
    private static final int STEP_READ_CONFIG = 0;
    private static final int STEP_SET_VALUE = 1;

    private boolean mValue;
    private ConfigCharacteristic mResult;

    public void setData(boolean value) {
        mValue = value;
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
                // The read value must have at least four bytes, or this throws before any write is
                // started.
                config.setAutomaticTimer(mValue);

                WriteConfigTask writeConfigTask = new WriteConfigTask();
                writeConfigTask.setData(config.getValue());
                executeTask(writeConfigTask, STEP_SET_VALUE);
                break;
            case STEP_SET_VALUE:
                mResult = ((WriteConfigTask) mTask).getResult();
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int errorCode) {
        // Both stages report SET_AUTOMATIC_TIMER_FAIL, and the incoming code is discarded.
        mTaskCallback.onError(TaskError.SET_AUTOMATIC_TIMER_FAIL);
    }

    /**
     * Null until the write stage has finished.
     */
    public ConfigCharacteristic getResult() {
        return mResult;
    }
}
