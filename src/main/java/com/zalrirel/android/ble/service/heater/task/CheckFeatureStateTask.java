/*
 * Reads the heater's feature-state characteristic through a ReadFeatureStateTask that it creates
 * and serves as callback for, forwarding messages and cancel to it. When full access is off it
 * names CreateBondTask2 as the next task before reporting done; any read failure becomes
 * CHECK_FEATURE_STATE_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.task.CreateBondTask2;
import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractTask;
import com.zalrirel.android.ble.base.device.task.Task;

public class CheckFeatureStateTask extends AbstractTask implements Task.Callback {

    private static final String TAG = CheckFeatureStateTask.class.getSimpleName();

    /**
     * Created in execute; consumeMessage and cancel forward to it.
     */
    public ReadFeatureStateTask mTask = null;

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
        // With full access already on, mNextTaskClass is left as it was.
        if (!mTask.getResult().isFullAccessEnabled()) {
            mNextTaskClass = CreateBondTask2.class;
        }
        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        mTaskCallback.onError(TaskError.CHECK_FEATURE_STATE_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

}
