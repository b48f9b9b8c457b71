/*
 * Writes a run of channel bytes at a start index and then reads the same index range back, so the
 * result holds the device's values after the write.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

public class SetChannelValueTask extends AbstractCombinedTask {

    private static final String TAG = "SetChannelValueTask";

    private static final int STEP_WRITE_CHANNEL_VALUE = 0;
    private static final int STEP_GET_CHANNEL_VALUE = 1;

    private byte[] mData;
    private int mStartIndex;
    private int mEndIndex;

    private ChannelValueCharacteristic mResult;

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setData(int startIndex, byte[] data) {
        mStartIndex = startIndex;
        mData = data;
        // The end index is inclusive: start 4 with 3 bytes gives 6, and an empty array gives start
        // - 1.
        mEndIndex = mStartIndex + data.length - 1;
    }

    @Override
    public void execute() {
        executeTask(new WriteChannelValueTask(mStartIndex, mData), STEP_WRITE_CHANNEL_VALUE);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_WRITE_CHANNEL_VALUE:
                GetChannelValueTask task = new GetChannelValueTask();
                // Reads back exactly the written range, not the whole channel value.
                task.setData(mStartIndex, mEndIndex);
                executeTask(task, STEP_GET_CHANNEL_VALUE);
                break;
            case STEP_GET_CHANNEL_VALUE:
                mResult = ((GetChannelValueTask)mTask).getResult();
                mTaskCallback.onDone();
            default:
                break;
        }
    }

    @Override
    public void onError(int error) {
        // Every sub-task error, whether from the write or the read, is reported as
        // WRITE_CHANNEL_VALUE_FAIL, so the original error code is not passed on.
        mTaskCallback.onError(TaskError.WRITE_CHANNEL_VALUE_FAIL);
    }

    public ChannelValueCharacteristic getResult() {
        return mResult;
    }
}
