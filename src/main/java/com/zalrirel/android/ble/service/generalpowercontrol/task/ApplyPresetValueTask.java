/*
 * Applies a stored preset on the device and then reads back the current channel values. execute
 * writes the preset with the APPLY type. When that sub-task finishes, onDone starts a read of all
 * channels. When the read finishes, it stores the read characteristic as the result and reports
 * done. setData must be called before execute, since both steps depend on its preset index and
 * channel count.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

public class ApplyPresetValueTask extends AbstractCombinedTask {

    private static final String TAG = "ApplyPresetValueTask";

    @Override
    public void execute() {
        // The step id passed here is what mStep holds when onDone is later called for this
        // sub-task.
        executeTask(new WritePresetValueTask(WritePresetValueTask.Type.APPLY, mPresetIndex), STEP_APPLY_PRESET_VALUE);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_APPLY_PRESET_VALUE: {
                GetChannelValueTask getChannelValueTask = new GetChannelValueTask();
                // Read bounds start at 0 with mChannelNumber - 1 as the second argument; with 8
                // channels that is 0 and 7.
                getChannelValueTask.setData(0, mChannelNumber - 1);
                executeTask(getChannelValueTask, STEP_GET_CHANNEL_VALUE);
                break;
            }
            case STEP_GET_CHANNEL_VALUE: {
                // mTask is the sub-task that just finished, so at this step the cast to
                // GetChannelValueTask matches what was started.
                mResult = ((GetChannelValueTask)mTask).getResult();

                mTaskCallback.onDone();
                break;
            }
        }
    }

    @Override
    public void onError(int error) {
        // Errors from either step are passed on unchanged, and no further step runs.
        mTaskCallback.onError(error);
    }

    public void setData(int presetIndex, int channelNumber) {
        mPresetIndex = presetIndex;
        mChannelNumber = channelNumber;
    }

    public int getIndex() {
        return mPresetIndex;
    }

    public ChannelValueCharacteristic getResult() {
        return mResult;
    }

    private static final int STEP_APPLY_PRESET_VALUE = 0;
    private static final int STEP_GET_CHANNEL_VALUE = 1;

    private int mPresetIndex;
    private int mChannelNumber;
    private ChannelValueCharacteristic mResult;
}
