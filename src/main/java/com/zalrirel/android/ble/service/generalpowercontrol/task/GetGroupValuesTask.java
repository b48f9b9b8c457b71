/*
 * Collects the values of a list of groups one after another. Each index runs through its own
 * GetGroupValueTask, and onDone launches the next one. The byte arrays are stored in a SparseArray
 * keyed by the index each reply reports. The first failure stops the remaining reads, and its
 * error goes to the caller.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取组的信息值以及里面的状态
 */
public class GetGroupValuesTask extends AbstractCombinedTask {
    private static final String TAG = "GetGroupValuesTask";
    private static final int STEP_GET_GROUP_VALUE = 0;

    /**
     * setData appends to this list. A duplicate index is queried again, and the later values
     * replace the earlier ones.
     */
    private List<Integer> mIndexList = new ArrayList<Integer>();

    /**
     * Position of the next group index to query. It is post-incremented by execute.
     */
    private int mCurrentIndex;

    private SparseArray<byte[]> mResult = new SparseArray<byte[]>();

    public void setData(List<Integer> indexList) {
        mIndexList.addAll(indexList);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void execute() {
        // An empty list ends the task right away with an empty result.
        if (mIndexList.size() == 0) {
            mTaskCallback.onDone();
            return;
        }

        executeTask(new GetGroupValueTask(mIndexList.get(mCurrentIndex++)), STEP_GET_GROUP_VALUE);
    }

    @Override
    public void onDone() {
        mResult.put(((GetGroupValueTask) mTask).getResult().getIndex(), ((GetGroupValueTask) mTask).getResult()
            .getGroupValues());
        // Values already stored remain in mResult if a later read fails.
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

    public SparseArray<byte[]> getResult() {
        return mResult;
    }
}
