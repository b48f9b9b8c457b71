/*
 * Runs one sub-task at a time and acts as that sub-task's callback, so subclasses learn in onDone
 * or onError which stage ended by reading mStep.
 */
package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

import com.zalrirel.android.util.LogExt;

public abstract class AbstractCombinedTask extends AbstractTask implements Task.Callback {

    protected Task mTask;
    /**
     * -1 means no stage is running; cancel resets it to that value.
     */
    protected int mStep;

    public AbstractCombinedTask() {
        mStep = -1;
    }

    protected void executeTask(Task task, int step) {
        LogExt.d(getTag(), "executeTask(" + task + ", " + step + ")");
        // The null next-task class stops the sub-task from chaining on its own, so this class
        // chooses every following step.
        task.init(mDevice, this, null);
        mTask = task;
        mStep = step;
        task.execute();
    }

    @Override
    public boolean consumeMessage(Message message) {
        if (mTask == null) {
            return false;
        }
        return mTask.consumeMessage(message);
    }

    @Override
    public void cancel() {
        LogExt.d(getTag(), "cancel()");
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
        mStep = -1;
    }

}
