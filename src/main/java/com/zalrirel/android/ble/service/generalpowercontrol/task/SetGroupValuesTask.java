/*
 * Writes group values one group at a time, and the next write starts only when the previous one
 * reports done. The values the device returned are collected, keyed by the group index each
 * returned characteristic reports.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GroupValueCharacteristic;

public class SetGroupValuesTask extends AbstractCombinedTask {
    private static final int STEP_WRITE = 0;

    private static final String TAG = "SetGroupValuesTask";

    private SparseArray<byte[]> mValues;

    private SparseArray<byte[]> mResult = new SparseArray<>();

    /**
     * Position in mValues. SparseArray iterates in ascending key order, so groups are written
     * lowest index first.
     */
    private int mCurrentIndex;

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setData(SparseArray<byte[]> values) {
        mValues = values;
    }

    @Override
    public void execute() {
        if (!executeNextTask()) {
            // An empty value set completes at once without any write.
            mTaskCallback.onDone();
        }
    }

    private boolean executeNextTask() {
        if (mCurrentIndex < mValues.size()) {
            executeTask(new WriteGroupValueTask(mValues.keyAt(mCurrentIndex), mValues.valueAt(mCurrentIndex)), STEP_WRITE);
            return true;
        }
        return false;
    }

    @Override
    public void onDone() {
        GroupValueCharacteristic groupValueCharacteristic = ((WriteGroupValueTask)mTask).getResult();
        mResult.put(groupValueCharacteristic.getIndex(), groupValueCharacteristic.getGroupValues());
        mCurrentIndex ++;
        if (!executeNextTask()) {
            mTaskCallback.onDone();
        }
    }

    @Override
    public void onError(int error) {
        // An error stops the sequence, and the values written so far stay in mResult.
        mTaskCallback.onError(error);
    }

    public SparseArray<byte[]> getResult() {
        return mResult;
    }
}
