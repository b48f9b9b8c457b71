/*
 * Writes preset names one at a time, and the next write starts only after the previous one
 * completes. The names the device returned are recorded, keyed by the index each returned
 * characteristic reports.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetNameCharacteristic;

public class SetPresetNamesTask extends AbstractCombinedTask {
    private static final int STEP_WRITE = 0;

    private static final String TAG = "SetPresetNamesTask";

    private SparseArray<String> mNames;

    private SparseArray<String> mResult = new SparseArray<>();

    /**
     * Position in mNames, walked in SparseArray's ascending key order.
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
            // With no names to write, the task reports done immediately.
            mTaskCallback.onDone();
        }
    }

    private boolean executeNextTask() {
        if (mCurrentIndex < mNames.size()) {
            executeTask(new WritePresetNameTask(mNames.keyAt(mCurrentIndex), mNames.valueAt(mCurrentIndex)), STEP_WRITE);
            return true;
        }
        return false;
    }

    @Override
    public void onDone() {
        PresetNameCharacteristic nameCharacteristic = ((WritePresetNameTask)mTask).getResult();
        mResult.put(nameCharacteristic.getIndex(), nameCharacteristic.getName());
        mCurrentIndex ++;
        // After the last name the cursor equals mNames.size(), so no task starts and the caller is
        // told the task is done.
        if (!executeNextTask()) {
            mTaskCallback.onDone();
        }
    }

    @Override
    public void onError(int error) {
        mTaskCallback.onError(error);
    }

    public SparseArray<String> getResult() {
        return mResult;
    }
}
