/*
 * Writes one plain value to a group and then reads all channel values back as the result. execute
 * starts with the write. When STEP_SET_VALUE completes, onDone launches the channel read; when
 * STEP_READ_CHANNEL_VALUE completes, it stores the read characteristic and reports done. onDone
 * also chains a channel read into a group read, and a group read into the write, if those steps
 * complete. setData must supply the change and channel count first, and errors pass straight
 * through.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

public class ChangeGroupValueTask extends AbstractCombinedTask {

    private static final String TAG = "ChangeGroupValueTask";

    private static final int STEP_READ_CHANNEL_VALUE_0 = 0;
    private static final int STEP_READ_GROUP_VALUE = 1;
    private static final int STEP_SET_VALUE = 2;
    private static final int STEP_READ_CHANNEL_VALUE = 3;

    private static final boolean DEBUG = false;

    public void setData(AbstractPowerControlDevice.AbstractGroup.ValueChange change, int channelNumber) {
        mChange = change;
        mChannelNumber = channelNumber;
    }


    @Override
    public void execute() {
        executeSetValueTask();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private void executeReadGroupValueTask() {
        executeTask(new GetGroupValueTask(mChange.mGroup.getIndex()), STEP_READ_GROUP_VALUE);
    }

    private void executeSetValueTask() {
        // ValueType.VALUE sends mValue as a literal value, not as a preset index as the on/off
        // task does.
        WriteGroupValueTask setGroupValueTask = new WriteGroupValueTask(
                mChange.mGroup.getIndex(), mChange.mValue,
                WriteGroupValueTask.ValueType.VALUE);
        executeTask(setGroupValueTask, STEP_SET_VALUE);
    }

    private void executeReadChannelValueTask(int step) {
        GetChannelValueTask getChannelValueTask = new GetChannelValueTask();
        // Read bounds are 0 and mChannelNumber - 1, covering every channel for the result.
        getChannelValueTask.setData(0, mChannelNumber - 1);
        executeTask(getChannelValueTask, step);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_CHANNEL_VALUE_0: {
                // The group read's outcome is not used; finishing it only triggers the write.
                executeReadGroupValueTask();
                break;
            }
            case STEP_READ_GROUP_VALUE: {
                executeSetValueTask();
                break;
            }
            case STEP_SET_VALUE: {
                executeReadChannelValueTask(STEP_READ_CHANNEL_VALUE);
                break;
            }
            case STEP_READ_CHANNEL_VALUE: {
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

    private AbstractPowerControlDevice.AbstractGroup.ValueChange mChange;
    private ChannelValueCharacteristic mResult;
    private int mChannelNumber;
}
