/*
 * Fetches the names of a list of presets in sequence. It runs one GetPresetNameTask per index, and
 * onDone starts the next until every index has been read. The names are gathered in a SparseArray
 * keyed by the index each reply reports. The first failure ends the chain, and its error goes to
 * the caller.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取情景的名字
 */
public class GetPresetNamesTask extends AbstractCombinedTask {

    private static final String TAG = "GetPresetNamesTask";
    private static final int STEP_READ_PRESET_NAME = 0;

    /**
     * setData appends to this list. A repeated index is read again, and its name overwrites the
     * earlier one.
     */
    private List<Integer> mIndexList = new ArrayList<Integer>();
    /**
     * Next position in mIndexList. execute advances it once per read.
     */
    private int mCurrentIndex;
    private SparseArray<String> mResult = new SparseArray<String>();

    public void setData(List<Integer> indexList) {
        mIndexList.addAll(indexList);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void execute() {
        // No indexes means the task completes immediately with an empty result.
        if (mIndexList.size() == 0) {
            mTaskCallback.onDone();
            return;
        }

        executeTask(new GetPresetNameTask(mIndexList.get(mCurrentIndex++)), STEP_READ_PRESET_NAME);
    }

    @Override
    public void onDone() {
        mResult.put(((GetPresetNameTask) mTask).getResult().getIndex(), ((GetPresetNameTask) mTask).getResult()
            .getName());
        // Names gathered before a later failure remain in mResult.
        if (mCurrentIndex < mIndexList.size()) {
            execute();
        } else {
            mTaskCallback.onDone();
        }
    }

    @Override
    public void onError(int errorStatus) {
        mTaskCallback.onError(errorStatus);
    }

    public SparseArray<String> getResult() {
        return mResult;
    }
}
