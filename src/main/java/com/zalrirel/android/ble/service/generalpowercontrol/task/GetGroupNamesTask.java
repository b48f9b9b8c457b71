/*
 * Reads the names of several groups in turn. It runs one GetGroupNameTask per listed index, and
 * onDone starts the next read until the list is used up. The names are stored in a SparseArray
 * keyed by the index each reply carries. The first read that fails ends the chain, and its error
 * goes to the caller.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取特定一些index列表的组的名字
 */
public class GetGroupNamesTask extends AbstractCombinedTask {
    private static final String TAG = "GetGroupNamesTask";
    private static final int STEP_READ_NAME = 0;

    /**
     * setData adds to this list rather than replacing it. A repeated index is read twice, and the
     * later name wins.
     */
    private List<Integer> mIndexList = new ArrayList<Integer>();

    /**
     * Index into mIndexList of the next group to read. It is advanced each time execute starts a
     * read.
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
        // With no indexes the task reports done at once, with an empty result.
        if (mIndexList.size() == 0) {
            mTaskCallback.onDone();
            return;
        }

        executeTask(new GetGroupNameTask(mIndexList.get(mCurrentIndex++)), STEP_READ_NAME);
    }

    @Override
    public void onDone() {
        mResult.put(((GetGroupNameTask) mTask).getResult().getIndex(), ((GetGroupNameTask) mTask).getResult()
            .getName());
        // Entries already stored are kept if a later read fails.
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
