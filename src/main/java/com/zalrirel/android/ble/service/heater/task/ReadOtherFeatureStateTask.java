/*
 * Reads the feature-state characteristic through an inner ReadFeatureStateTask it creates and
 * serves as callback for, forwarding messages and cancel. On success it keeps the read
 * characteristic for getResult; any failure is reported as READ_FEATURE_STATE_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;

public class ReadOtherFeatureStateTask extends AbstractTask implements Task.Callback {

    private static final String TAG = "ReadMotionSensorStateTask";

    /**
     * Created in execute; consumeMessage and cancel forward to it.
     */
    public ReadFeatureStateTask mTask = null;

    private FeatureStateCharacteristic mResult;

    @Override
    public void execute() {
        mTask = new ReadFeatureStateTask();
        mTask.init(mDevice, this, null);
        mTask.execute();
    }

    @Override
    public boolean consumeMessage(Message msg) {
        return mTask.consumeMessage(msg);
    }

    @Override
    public void cancel() {
        mTask.cancel();
    }

    @Override
    public void onDone() {
        // Copied only on success, so getResult stays null after a failed read.
        mResult = mTask.getResult();
        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        mTaskCallback.onError(TaskError.READ_FEATURE_STATE_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public FeatureStateCharacteristic getResult() {
        return mResult;
    }

}
