/*
 * Writes a relay change as a span of channel values and returns the characteristic the set
 * sub-task produced. The change supplies the start index and the bytes. With one step, the first
 * onDone is always the write completing. No read-back follows.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

public class ChangeRelayTask extends AbstractCombinedTask {

    private static final String TAG = "ChangeRelayTask";

    private static final int STEP_WRITE_CHANNEL_VALUE = 0;

    public ChangeRelayTask(AbstractPowerControlDevice.AbstractRelay.Change change) {
        mChange = change;
    }

    @Override
    public void execute() {
        SetChannelValueTask setChannelValueTask = new SetChannelValueTask();
        // The start index and data both come from the change, so the relay's byte span decides
        // which channels are written.
        setChannelValueTask.setData(mChange.getStartIndex(), mChange.getData());
        executeTask(setChannelValueTask, STEP_WRITE_CHANNEL_VALUE);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        // There is a single step, so mTask is always the set task here.
        mResult = ((SetChannelValueTask)mTask).getResult();

        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        mTaskCallback.onError(error);
    }

    public ChannelValueCharacteristic getResult() {
        return mResult;
    }

    public AbstractPowerControlDevice.AbstractRelay.Change getChange() {
        return mChange;
    }

    /**
     * Fixed by the constructor and returned by getChange together with the result.
     */
    private AbstractPowerControlDevice.AbstractRelay.Change mChange;
    private ChannelValueCharacteristic mResult;
}
