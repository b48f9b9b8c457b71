/*
 * Sets every member module of a group to one value by rewriting channel values directly. It reads
 * all channels, builds a byte span from the lowest to the highest member index, writes that span,
 * then reads all channels again as the result. Each step is started from onDone when the previous
 * sub-task finishes, and mStep tells which one completed. Channels inside the span that are not
 * members are written back with the values just read, so only members change. setData must be
 * called before execute.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseIntArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

import java.util.Arrays;

public class ChangeGroupChannelValueTask extends AbstractCombinedTask {

    private static final String TAG = "ChangeGroupChannelValueTask";

    private static final int STEP_READ_CHANNEL_VALUE_0 = 0;
    private static final int STEP_SET_VALUE = 1;
    private static final int STEP_READ_CHANNEL_VALUE = 2;

    public void setData(AbstractPowerControlDevice.AbstractGroup.ChannelValueChange change, int channelNumber) {
        mChange = change;
        mChannelNumber = channelNumber;
    }

    @Override
    public void execute() {
        executeReadChannelValueTask(STEP_READ_CHANNEL_VALUE_0);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private void executeReadChannelValueTask(int step) {
        GetChannelValueTask getChannelValueTask = new GetChannelValueTask();
        // Both reads use bounds 0 and mChannelNumber - 1, so the first read yields a full array
        // that the span can be cut from.
        getChannelValueTask.setData(0, mChannelNumber - 1);
        executeTask(getChannelValueTask, step);
    }

    private void executeSetValueTask(int startIndex, byte[] data) {
        SetChannelValueTask setChannelValueTask = new SetChannelValueTask();
        setChannelValueTask.setData(startIndex, data);
        executeTask(setChannelValueTask, STEP_SET_VALUE);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_CHANNEL_VALUE_0: {
                byte[] curValues = ((GetChannelValueTask)mTask).getResult().getChannelValues();

                // SparseIntArray keeps its keys sorted, so keyAt(0) is the lowest member index and
                // the last key is the highest; duplicate indexes collapse into one.
                SparseIntArray indexValueMap = new SparseIntArray();
                for (AbstractPowerControlDevice.Module module : mChange.mGroup.getMemberList()) {
                    indexValueMap.put(((AbstractPowerControlDevice.AbstractModule)module).getIndexOfValue(), mChange.mValue);
                }

                // Write the span from the first to the last member index, keeping the current values of non-members
                int firstChange = indexValueMap.keyAt(0);
                // Example: members at indexes 2 and 5 with value 100 give copyOfRange(cur, 2, 6) =
                // [c2,c3,c4,c5], which becomes [100,c3,c4,100] and is written starting at index 2.
                byte[] values = Arrays.copyOfRange(curValues, firstChange, indexValueMap.keyAt(indexValueMap.size() - 1) + 1);
                for (int i = 0; i < values.length; i++) {
                    if (indexValueMap.indexOfKey(firstChange + i) >= 0) {
                        // The byte cast keeps only the low 8 bits, so a value of 300 is written as
                        // 44.
                        values[i] = (byte)mChange.mValue;
                    }
                }

                executeSetValueTask(firstChange, values);
                break;
            }
            case STEP_SET_VALUE: {
                // Re-reads all channels so the result reflects the device after the write.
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

    private AbstractPowerControlDevice.AbstractGroup.ChannelValueChange mChange;
    private ChannelValueCharacteristic mResult;
    private int mChannelNumber;
}
