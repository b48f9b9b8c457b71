/*
 * Writes a cold/warm LED change as a span of channel values and hands back the characteristic the
 * set sub-task produced. The change supplies both the start index and the bytes. With a single
 * step, the first onDone is always the write finishing, so no step switch is needed. No read-back
 * follows the write.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

public class ChangeColdWarmLedTask extends AbstractCombinedTask {

    private static final String TAG = "ChangeColdWarmLedTask";

    private static final int STEP_WRITE_CHANNEL_VALUE = 0;

    public ChangeColdWarmLedTask(AbstractPowerControlDevice.AbstractColdWarmLed.Change change) {
        mChange = change;
    }

    @Override
    public void execute() {
        SetChannelValueTask setChannelValueTask = new SetChannelValueTask();
        // The start index and data come straight from the change, so its byte span decides which
        // channels are touched.
        setChannelValueTask.setData(mChange.getStartIndex(), mChange.getData());
        executeTask(setChannelValueTask, STEP_WRITE_CHANNEL_VALUE);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        // Only one step exists, so mTask here is always the set task.
        mResult = ((SetChannelValueTask)mTask).getResult();

        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        // An error from the write is passed through and mResult stays null.
        mTaskCallback.onError(error);
    }

    public ChannelValueCharacteristic getResult() {
        return mResult;
    }

    public AbstractPowerControlDevice.AbstractColdWarmLed.Change getChange() {
        return mChange;
    }

    /**
     * Set once by the constructor and exposed through getChange alongside the result.
     */
    private AbstractPowerControlDevice.AbstractColdWarmLed.Change mChange;
    private ChannelValueCharacteristic mResult;
}
