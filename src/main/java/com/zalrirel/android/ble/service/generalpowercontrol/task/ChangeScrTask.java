/*
 * Writes an SCR change as a span of channel values and then reads every channel back. The read
 * characteristic becomes the result. execute starts the write, and onDone switches on mStep: after
 * the write it starts the read, and after the read it reports done. The channel count is taken in
 * the constructor, so no setData call is needed before execute.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

public class ChangeScrTask extends AbstractCombinedTask {

    private static final String TAG = "ChangeScrTask";

    private static final int STEP_WRITE_CHANNEL_VALUE = 0;
    private static final int STEP_READ_CHANNEL_VALUE = 1;

    public ChangeScrTask(AbstractPowerControlDevice.AbstractScr.Change change, int channelNumber) {
        mChange = change;
        mChannelNumber = channelNumber;
    }

    @Override
    public void execute() {
        SetChannelValueTask setChannelValueTask = new SetChannelValueTask();
        setChannelValueTask.setData(mChange.getStartIndex(), mChange.getData());
        executeTask(setChannelValueTask, STEP_WRITE_CHANNEL_VALUE);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_WRITE_CHANNEL_VALUE: {
                GetChannelValueTask getChannelValueTask = new GetChannelValueTask();
                // Reads with bounds 0 and mChannelNumber - 1, for example 0 and 5 for six
                // channels, so the result covers all channels and not just the written span.
                getChannelValueTask.setData(0, mChannelNumber - 1);
                executeTask(getChannelValueTask, STEP_READ_CHANNEL_VALUE);
                break;
            }
            case STEP_READ_CHANNEL_VALUE: {
                // The result comes from the read-back, not from the set task, so it shows every
                // channel after the write.
                mResult = ((GetChannelValueTask)mTask).getResult();
                mTaskCallback.onDone();
                break;
            }
        }
    }

    @Override
    public void onError(int error) {
        mTaskCallback.onError(error);
    }

    public ChannelValueCharacteristic getResult() {
        return mResult;
    }

    public AbstractPowerControlDevice.AbstractScr.Change getChange() {
        return mChange;
    }

    private AbstractPowerControlDevice.AbstractScr.Change mChange;
    /**
     * Final because it is set only in the constructor and read by the read-back step.
     */
    private final int mChannelNumber;
    private ChannelValueCharacteristic mResult;
}
