/*
 * Turns the Bluetooth-control option on or off with a read-modify-write. The task reads the
 * config, edits bit 0 of byte 3 in that array and writes the whole value back, so the device's
 * other settings stay as they were. Without a prior setData call, the default false is applied.
 */
package com.zalrirel.android.ble.service.w31x.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;

public class SetBluetoothControlTask extends AbstractCombinedTask {
    private static final String TAG = "SetBluetoothControlTask";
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
                // Needs a read value of at least four bytes, or this throws and no write is
                // started.
                config.setBluetoothControl(mValue);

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
        // Either failing stage is mapped to SET_BLUETOOTH_VIA_BUTTON_FAIL.
        mTaskCallback.onError(TaskError.SET_BLUETOOTH_VIA_BUTTON_FAIL);
    }

    /**
     * Holds the characteristic returned by the write stage; null before that stage finishes.
     */
    public ConfigCharacteristic getResult() {
        return mResult;
    }
}
