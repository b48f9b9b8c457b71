/*
 * Writes a set of channel names one at a time, and each write starts only after the previous one
 * reports done. The results hold the names as the device returned them, keyed by the index each
 * returned characteristic reports.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelNameCharacteristic;

public class SetChannelNamesTask extends AbstractCombinedTask {
    private static final int STEP_WRITE = 0;

    private static final String TAG = "SetChannelNamesTask";

    private SparseArray<String> mNames;

    private SparseArray<String> mResult = new SparseArray<>();

    /**
     * Position in mNames. A SparseArray orders its entries by ascending key, so names are written
     * from the lowest channel index up.
     */
    private int mCurrentIndex;

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setData(SparseArray<String> names) {
        mNames = names;
    }

    @Override
    public void execute() {
        if (!executeNextTask()) {
            // An empty name set completes at once without any write.
            mTaskCallback.onDone();
        }
    }

    private boolean executeNextTask() {
        if (mCurrentIndex < mNames.size()) {
            WriteChannelNameTask task = new WriteChannelNameTask();
            task.setData(mNames.keyAt(mCurrentIndex), mNames.valueAt(mCurrentIndex));
            executeTask(task, STEP_WRITE);
            return true;
        }
        return false;
    }

    @Override
    public void onDone() {
        ChannelNameCharacteristic characteristic = ((WriteChannelNameTask)mTask).getResult();
        mResult.put(characteristic.getIndex(), characteristic.getName());
        mCurrentIndex ++;
        if (!executeNextTask()) {
            mTaskCallback.onDone();
        }
    }

    @Override
    public void onError(int error) {
        // An error stops the sequence, and names already written remain in mResult.
        mTaskCallback.onError(error);
    }

    public SparseArray<String> getResult() {
        return mResult;
    }
}
