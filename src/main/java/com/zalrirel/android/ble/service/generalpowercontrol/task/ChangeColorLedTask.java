/*
 * Writes a color LED change as a span of channel values and returns the characteristic the set
 * sub-task produced. The change supplies both the start index and the bytes. There is only one
 * step, so the first onDone is always the write completing. Unlike the SCR task, no channel
 * read-back follows.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

public class ChangeColorLedTask extends AbstractCombinedTask {

    private static final String TAG = "ChangeColorLedTask";

    private static final int STEP_WRITE_CHANNEL_VALUE = 0;

    public ChangeColorLedTask(AbstractPowerControlDevice.AbstractColorLed.Change change) {
        mChange = change;
    }

    @Override
    public void execute() {
        SetChannelValueTask setChannelValueTask = new SetChannelValueTask();
        // The change's start index and byte array define exactly which channels the write covers.
        setChannelValueTask.setData(mChange.getStartIndex(), mChange.getData());
        executeTask(setChannelValueTask, STEP_WRITE_CHANNEL_VALUE);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        // With one step, mTask can only be the set task, so this cast needs no step check.
        mResult = ((SetChannelValueTask)mTask).getResult();

        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        // On error mResult stays null and the caller receives the sub-task's code unchanged.
        mTaskCallback.onError(error);
    }

    public ChannelValueCharacteristic getResult() {
        return mResult;
    }

    public AbstractPowerControlDevice.AbstractColorLed.Change getChange() {
        return mChange;
    }

    private AbstractPowerControlDevice.AbstractColorLed.Change mChange;
    private ChannelValueCharacteristic mResult;
}
