/*
 * Changes one setting by reading the current configuration, setting bit 5 to the value given in
 * setData, and writing the whole value back. If setData is never called, false is written. Once
 * the write finishes, getResult returns the characteristic held by the write task. The inherited
 * mStep tells onDone which sub-task has finished.
 */
package com.zalrirel.android.ble.service.w31x.w318.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.task.TaskError;

public class SetBluetoothControlTask extends AbstractCombinedTask {
    private static final String TAG = "SetBluetoothControlTask";
    
    private static final int STEP_READ_CONFIG = 0;
    private static final int STEP_SET_VALUE = 1;
    
    private boolean mValue;
    
    /**
     * Stays null until the write step completes.
     */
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
            // Only this bit changes; all other fields keep the values just read, because the same
            // object's value is written back.
            config.setBit5(mValue);
            
            WriteConfigTask task = new WriteConfigTask();
            task.setData(config.getValue());
            executeTask(task, STEP_SET_VALUE);
            break;
        case STEP_SET_VALUE:
            mResult = ((WriteConfigTask) mTask).getResult();
            mTaskCallback.onDone();
            break;
        }
    }

    @Override
    public void onError(int error) {
        // A failure in either step is reported as SET_BLUETOOTH_VIA_BUTTON_FAIL, and the original
        // code is dropped.
        mTaskCallback.onError(TaskError.SET_BLUETOOTH_VIA_BUTTON_FAIL);
    }
    
    public ConfigCharacteristic getResult() {
        return mResult;
    }
}
