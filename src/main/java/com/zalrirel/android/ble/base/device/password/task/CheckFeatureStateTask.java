/*
 * Reads the feature-state characteristic during connection and decides whether bonding and
 * password checks must follow. It runs its own ReadFeatureStateTask with itself as the callback,
 * and forwards messages and cancellation to that task.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.ble.base.device.task.AbstractTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;

public class CheckFeatureStateTask extends AbstractTask implements Task.Callback {

    private static final String TAG = "CheckFeatureStateTask";
    public ReadFeatureStateTask mTask;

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
        if (!mTask.getResult().isFullAccessEnabled()) {
            // Without full access the next task switches to CreateBondTask2; with it,
            // authentication is recorded and the default successor runs.
            mNextTaskClass = CreateBondTask2.class;
        } else {
            Settings.setAuthentication(mDevice.getContext(), true);
        }
        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        // Any read failure is reported under one code.
        mTaskCallback.onError(TaskError.CHECK_FEATURE_STATE_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Only valid after execute has created the inner read task.
     */
    public FeatureStateCharacteristic getResult() {
        return mTask.getResult();
    }
}
