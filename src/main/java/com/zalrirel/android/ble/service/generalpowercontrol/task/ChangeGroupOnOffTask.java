/*
 * Turns a group on or off by writing its group value, then reads all channel values back as the
 * result. On means writing the chosen preset's index as a PRESET_INDEX value; off means writing 0
 * as a plain VALUE. execute starts with that write. onDone, keyed on mStep, launches the channel
 * read after STEP_SET_ON_OFF and reports done after STEP_READ_CHANNEL_VALUE. onDone also has
 * branches that chain a channel read into a group read, a preset read and the write. setData must
 * supply the change and channel count before execute.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

public class ChangeGroupOnOffTask extends AbstractCombinedTask {

    private static final String TAG = "ChangeGroupOnOffTask";

    private static final int STEP_READ_CHANNEL_VALUE_0 = 0;
    private static final int STEP_READ_GROUP_VALUE = 1;
    private static final int STEP_READ_PRESET_VALUE = 2;
    private static final int STEP_SET_ON_OFF = 3;
    private static final int STEP_READ_CHANNEL_VALUE = 4;

    private static final boolean DEBUG = false;

    public void setData(AbstractPowerControlDevice.AbstractGroup.OnOffChange change, int channelNumber) {
        mChange = change;
        mChannelNumber = channelNumber;
    }


    @Override
    public void execute() {
        executeSetOnOffTask();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private void executeReadGroupValueTask() {
        // The group is addressed by its index, and the finished read is not inspected before the
        // next step starts.
        executeTask(new GetGroupValueTask(mChange.mGroup.getIndex()), STEP_READ_GROUP_VALUE);
    }

    private void executeReadPresetValueTask() {
        GetPresetValueTask getPresetValueTask = new GetPresetValueTask();
        // The preset read is given the full channel count, not mChannelNumber - 1 as the channel
        // reads use.
        getPresetValueTask.setData(mChange.mPreset.getIndex(), mChannelNumber);
        executeTask(getPresetValueTask, STEP_READ_PRESET_VALUE);
    }

    // On applies the preset to the group, off sets the group value to 0
    private void executeSetOnOffTask() {
        WriteGroupValueTask changeGroupValueTask;
        // mPreset is dereferenced only in the on branch, so an off change does not touch it.
        if (mChange.mOn) {
            changeGroupValueTask = new WriteGroupValueTask(
                    mChange.mGroup.getIndex(), mChange.mPreset.getIndex(),
                    WriteGroupValueTask.ValueType.PRESET_INDEX);
        } else {
            changeGroupValueTask = new WriteGroupValueTask(
                    mChange.mGroup.getIndex(), 0,
                    WriteGroupValueTask.ValueType.VALUE);
        }
        executeTask(changeGroupValueTask, STEP_SET_ON_OFF);
    }

    private void executeReadChannelValueTask(int step) {
        GetChannelValueTask getChannelValueTask = new GetChannelValueTask();
        getChannelValueTask.setData(0, mChannelNumber - 1);
        executeTask(getChannelValueTask, step);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            // Each of these branches starts the next sub-task, forming the order channel read,
            // group read, preset read, then on/off write.
            case STEP_READ_CHANNEL_VALUE_0: {
                executeReadGroupValueTask();
                break;
            }
            case STEP_READ_GROUP_VALUE: {
                executeReadPresetValueTask();
                break;
            }
            case STEP_READ_PRESET_VALUE: {
                executeSetOnOffTask();
                break;
            }
            case STEP_SET_ON_OFF: {
                executeReadChannelValueTask(STEP_READ_CHANNEL_VALUE);
                break;
            }
            case STEP_READ_CHANNEL_VALUE: {
                // The result is the post-write channel read, not the group value or preset value.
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

    private AbstractPowerControlDevice.AbstractGroup.OnOffChange mChange;
    private ChannelValueCharacteristic mResult;
    private int mChannelNumber;
}
