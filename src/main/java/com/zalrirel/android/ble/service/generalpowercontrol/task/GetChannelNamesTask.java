/*
 * Reads the names of a list of channels one at a time. Each index gets its own GetChannelNameTask,
 * and onDone starts the next read. The names are collected in a SparseArray keyed by the index
 * each reply reports. The first read that fails stops the chain, and its error goes to the caller.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取特定一些index列表的插槽的名字
 */
public class GetChannelNamesTask extends AbstractCombinedTask {
    private static final String TAG = "GetChannelNamesTask";
    private static final int STEP_READ_CHANNEL_NAME = 0;

    /**
     * setData appends, so calling it twice reads both lists. A duplicate index is read again, and
     * its name overwrites the earlier entry.
     */
    private List<Integer> mIndexList = new ArrayList<Integer>();

    /**
     * Position in mIndexList of the next index to read. execute moves it forward one step on each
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
        // An empty list finishes at once and leaves the result empty.
        if (mIndexList.size() == 0) {
            mTaskCallback.onDone();
            return;
        }

        executeTask(new GetChannelNameTask(mIndexList.get(mCurrentIndex++)), STEP_READ_CHANNEL_NAME);
    }

    @Override
    public void onDone() {
        mResult.put(((GetChannelNameTask) mTask).getResult().getIndex(), ((GetChannelNameTask) mTask).getResult()
            .getName());
        // Names already read stay in mResult even if a later read fails.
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
