/*
 * Applies one group change to the device as a chain of sub-tasks. execute() picks one of two
 * paths, and onDone() advances the chain each time the running sub-task completes. When the change
 * has members, the mapping preset is saved and read back, the group value is written, a replaced
 * relay that is on is switched off, and the group is switched off and then on again. With no
 * members, the group is switched off first and then its value is written. setData must run before
 * execute, and the stored results are read through the getters once mTaskCallback reports done.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GroupValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetValueCharacteristic;

public class SaveGroupValueTask extends AbstractCombinedTask {
    private static final String TAG = "SaveGroupValueTask";

    /**
     * One onDone switch dispatches on mStep for both paths, so each step value must be unique; the
     * way 2 steps start at 10 so they never equal a way 1 step.
     */
    private static final int STEP_WAY_1_SAVE_PRESET = 0;
    private static final int STEP_WAY_1_SAVE_GROUP = 1;
    private static final int STEP_WAY_2_SHUT_DOWN_GROUP = 10;
    private static final int STEP_WAY_2_SAVE_GROUP = 11;
    private static final int STEP_WAY_1_SHUT_DOWN_MODULE = 2;
    private static final int STEP_WAY_1_SHUT_DOWN_GROUP = 3;
    private static final int STEP_WAY_1_OPEN_GROUP = 4;

    private AbstractPowerControlDevice.AbstractGroup.GroupChange mChange;
    private AbstractPowerControlDevice.Preset mPreset;
    private AbstractPowerControlDevice.Module mReplacedModule;
    private int mPresetValueLength;

    private boolean mCreateOrDestroyGroup;

    private GroupValueCharacteristic mGroupValueResult;
    private PresetValueCharacteristic mPresetValueResult;
    private ChannelValueCharacteristic mChannelValueResult;

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setData(AbstractPowerControlDevice.AbstractGroup.GroupChange change, int presetValueLength) {
        mChange = change;
        mPreset = change.mMappingPreset;
        mReplacedModule = change.mReplacedModule;
        mPresetValueLength = presetValueLength;
        // A non-empty member list selects way 1 in execute(), and an empty list selects way 2.
        mCreateOrDestroyGroup = mChange.mMemberList.size() > 0;
    }

    @Override
    public void execute() {
        if (mCreateOrDestroyGroup) {
            if (mPreset != null) {
                executeSavePresetTask(STEP_WAY_1_SAVE_PRESET);
            } else {
                // With no preset, the save is skipped by setting mStep and calling onDone()
                // directly, which moves straight on to writing the group value as if the preset
                // step had finished.
                mStep = STEP_WAY_1_SAVE_PRESET;
                onDone();
            }
        } else {
            executeShutDownGroupTask(STEP_WAY_2_SHUT_DOWN_GROUP);
        }
    }

    private void executeSavePresetTask(int step) {
        executeTask(new SavePresetValueTask(mPreset.getIndex(), mPresetValueLength), step);
    }

    private void executeShutDownGroupTask(int step) {
        ChangeGroupOnOffTask shutDownGroupTask = new ChangeGroupOnOffTask();
        shutDownGroupTask.setData(mChange.getOnOffChange(false), mPresetValueLength);
        executeTask(shutDownGroupTask, step);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_WAY_1_SAVE_PRESET:
                // The type check guards the cast because this step is also reached when no preset
                // task has run, and in that case the preset result stays null.
                if (mTask instanceof SavePresetValueTask) {
                    mPresetValueResult = ((SavePresetValueTask)mTask).getResult();
                }
                executeSaveGroupTask(STEP_WAY_1_SAVE_GROUP);
                break;
            case STEP_WAY_1_SAVE_GROUP:
                mGroupValueResult = ((WriteGroupValueTask)mTask).getResult();

                // Only a replaced module that is currently on needs switching off; otherwise the
                // step is skipped with the same set-mStep-then-onDone pattern.
                if (mReplacedModule != null && mReplacedModule.isOn()) {
                    executeShutDownModuleTask(STEP_WAY_1_SHUT_DOWN_MODULE);
                } else {
                    mStep = STEP_WAY_1_SHUT_DOWN_MODULE;
                    onDone();
                }
                break;
            case STEP_WAY_1_SHUT_DOWN_MODULE:
                // Without a preset the group is not switched off first, but the open-group step
                // that follows still runs.
                if (mPreset != null) {
                    executeShutDownGroupTask(STEP_WAY_1_SHUT_DOWN_GROUP);
                } else {
                    mStep = STEP_WAY_1_SHUT_DOWN_GROUP;
                    onDone();
                }
                break;
            case STEP_WAY_1_SHUT_DOWN_GROUP:
                executeOpenGroupTask(STEP_WAY_1_OPEN_GROUP);
                break;
            case STEP_WAY_1_OPEN_GROUP:
                if (mTask instanceof ChangeGroupOnOffTask) {
                    mChannelValueResult = ((ChangeGroupOnOffTask)mTask).getResult();
                }
                mTaskCallback.onDone();
                break;
            case STEP_WAY_2_SHUT_DOWN_GROUP:
                mChannelValueResult = ((ChangeGroupOnOffTask)mTask).getResult();
                executeSaveGroupTask(STEP_WAY_2_SAVE_GROUP);
                break;
            case STEP_WAY_2_SAVE_GROUP:
                mGroupValueResult = ((WriteGroupValueTask)mTask).getResult();
                mTaskCallback.onDone();
            default:
                break;
        }
    }

    private void executeSaveGroupTask(int step) {
        executeTask(new WriteGroupValueTask(mChange.getIndex(), mChange.getData()), step);
    }

    private void executeShutDownModuleTask(int step) {
        SetChannelValueTask shutDownModuleTask = new SetChannelValueTask();
        if (mReplacedModule instanceof AbstractPowerControlDevice.AbstractRelay) {
            AbstractPowerControlDevice.AbstractRelay.Change offChange = ((AbstractPowerControlDevice.AbstractRelay) mReplacedModule).getOffChange();
            shutDownModuleTask.setData(offChange.getStartIndex(), offChange.getData());
        } else {
            // Only relays can be switched off here; any other replaced module type ends the task
            // with an exception rather than an error callback.
            throw new RuntimeException("unsupported module " + mReplacedModule);
        }
        executeTask(shutDownModuleTask, step);
    }

    private void executeOpenGroupTask(int step) {
        ChangeGroupOnOffTask openGroupTask = new ChangeGroupOnOffTask();
        openGroupTask.setData(mChange.getOnOffChange(true), mPresetValueLength);
        executeTask(openGroupTask, step);
    }

    @Override
    public void onError(int error) {
        // Errors from any sub-task are passed on unchanged, and no further step is started.
        mTaskCallback.onError(error);
    }

    /**
     * Results stay null for steps that did not run, for example the preset result in way 2.
     */
    public GroupValueCharacteristic getGroupValueResult() {
        return mGroupValueResult;
    }

    public PresetValueCharacteristic getPresetValueResult() {
        return mPresetValueResult;
    }

    public ChannelValueCharacteristic getChannelValueResult() {
        return mChannelValueResult;
    }
}
