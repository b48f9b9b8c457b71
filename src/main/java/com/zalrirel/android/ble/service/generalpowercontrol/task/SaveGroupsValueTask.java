/*
 * Applies a list of group changes in seven phases, and each phase walks the whole list with the
 * shared cursor mIndex before the next one begins. Each phase method skips entries it does not
 * apply to and starts one sub-task for the current entry. When the list is used up, it resets
 * mIndex to 0 and calls the next phase, while onDone advances mIndex and re-enters the phase named
 * by mStep. In order, the phases save mapping presets, write 0 to groups that are on, write the
 * new group values, write 0 to groups with members, point those groups at their presets, switch
 * off replaced relays and finally read back the channel values.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;
import com.zalrirel.android.util.LogExt;

import java.util.Arrays;
import java.util.List;

public class SaveGroupsValueTask extends AbstractCombinedTask {
    private static final String TAG = "SaveGroupValueTask";

    private static final int STEP_1_SAVE_PRESETS = 0;
    private static final int STEP_2_SHUT_DOWN_GROUPS = 1;
    private static final int STEP_3_SAVE_GROUPS = 2;
    private static final int STEP_4_SHUT_DOWN_GROUPS = 3;
    private static final int STEP_5_OPEN_GROUPS = 4;
    private static final int STEP_6_SHUT_DOWN_MAPPING_MODULES = 5;
    private static final int STEP_7_READ_CHANNEL_VALUES = 6;

    private List<AbstractPowerControlDevice.AbstractGroup.GroupChange> mChanges;
    private int mPresetValueLength;

    /**
     * Cursor into mChanges shared by all phases; each phase must leave it at 0 for the next one.
     */
    private int mIndex;

    /**
     * Read-back values keyed by group index (phase 3) and by preset index (phase 1).
     */
    private SparseArray<byte[]> mGroupValueResults = new SparseArray<>();
    private SparseArray<byte[]> mPresetValueResult = new SparseArray<>();
    private ChannelValueCharacteristic mChannelValueResult;

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setData(List<AbstractPowerControlDevice.AbstractGroup.GroupChange> changes, int presetValueLength) {
        mChanges = changes;
        mPresetValueLength = presetValueLength;
    }

    @Override
    public void execute() {
        executeSavePresetTask();
    }

    private void executeSavePresetTask() {
        // Only changes with members have a mapping preset saved, and for those entries
        // mMappingPreset must be non-null.
        while (mIndex < mChanges.size() && mChanges.get(mIndex).mMemberList.size() == 0) {
            mIndex ++;
        }
        if (mIndex < mChanges.size()) {
            executeTask(new SavePresetValueTask(mChanges.get(mIndex).mMappingPreset.getIndex(), mPresetValueLength), STEP_1_SAVE_PRESETS);
        } else {
            mIndex = 0;
            executeShutDownOnGroupsTask();
        }
    }

    private void executeShutDownOnGroupsTask() {
        // Only groups that are currently on get a write of value 0 before their new data is saved.
        while (mIndex < mChanges.size() && !mChanges.get(mIndex).mGroup.isOn()) {
            mIndex++;
        }
        if (mIndex < mChanges.size()) {
            executeTask(new WriteGroupValueTask(mChanges.get(mIndex).mGroup.getIndex(), 0, WriteGroupValueTask.ValueType.VALUE), STEP_2_SHUT_DOWN_GROUPS);
        } else {
            mIndex = 0;
            executeSaveGroupTask();
        }
    }

    private void executeSaveGroupTask() {
        // Unlike the other phases, this one writes every change, including those with an empty
        // member list.
        if (mIndex < mChanges.size()) {
            executeTask(new WriteGroupValueTask(mChanges.get(mIndex).getIndex(), mChanges.get(mIndex).getData()), STEP_3_SAVE_GROUPS);
        } else {
            mIndex = 0;
            executeShutDownGroupsWithMembersTask();
        }
    }

    private void executeShutDownGroupsWithMembersTask() {
        while (mIndex < mChanges.size() && mChanges.get(mIndex).mMemberList.size() == 0) {
            mIndex++;
        }
        if (mIndex < mChanges.size()) {
            executeTask(new WriteGroupValueTask(mChanges.get(mIndex).mGroup.getIndex(), 0, WriteGroupValueTask.ValueType.VALUE), STEP_4_SHUT_DOWN_GROUPS);
        } else {
            mIndex = 0;
            executeOpenGroupTask();
        }
    }

    private void executeOpenGroupTask() {
        while (mIndex < mChanges.size() && mChanges.get(mIndex).mMemberList.size() == 0) {
            mIndex++;
        }
        if (mIndex < mChanges.size()) {
            // Each group with members, already written 0 in phase 4, now gets its mapping preset's
            // index written with type PRESET_INDEX.
            executeTask(new WriteGroupValueTask(mChanges.get(mIndex).mGroup.getIndex(), mChanges.get(mIndex).mMappingPreset.getIndex(), WriteGroupValueTask.ValueType.PRESET_INDEX), STEP_5_OPEN_GROUPS);
        } else {
            mIndex = 0;
            executeShutDownModuleTask();
        }
    }

    private void executeShutDownModuleTask() {
        // Works on a copy of the device's current channel bytes, so bits can be cleared without
        // altering the array the device returned.
        byte[] oldData = ((AbstractPowerControlDevice)mDevice).getChannelValue();
        byte[] newData = Arrays.copyOf(oldData, oldData.length);
        int newDataLength = 0;

        boolean needToWrite = false;
        for (AbstractPowerControlDevice.AbstractGroup.GroupChange change : mChanges) {
            if (change.mReplacedModule != null && change.mReplacedModule.isOn()) {
                if (change.mReplacedModule instanceof AbstractPowerControlDevice.AbstractRelay) {
                    needToWrite = true;
                    AbstractPowerControlDevice.AbstractRelay relay = (AbstractPowerControlDevice.AbstractRelay)change.mReplacedModule;
                    // Clears the relay's bit. For example, index 2 with offset 3 gives newData[2]
                    // &= ~0x08 and raises newDataLength to 2, so bytes 0..2 are written.
                    newData[relay.getIndexOfValue()] &= ~(1 << relay.getOffsetOfValue());
                    if (relay.getIndexOfValue() > newDataLength) {
                        newDataLength = relay.getIndexOfValue();
                    }
                } else {
                    // Non-relay modules are only logged and left unchanged, and the phase carries
                    // on.
                    LogExt.w(getTag(), "do not support shut down " + change.mReplacedModule);
                }
            }
        }

        if (needToWrite) {
            SetChannelValueTask task = new SetChannelValueTask();
            // newDataLength is the highest byte index touched, so the write covers indexes 0
            // through it; a relay at index 0 alone gives a one-byte write.
            task.setData(0, Arrays.copyOf(newData, newDataLength + 1));
            executeTask(task, STEP_6_SHUT_DOWN_MAPPING_MODULES);
        } else {
            // With no relay to switch off, the write is skipped and the read-back runs directly.
            executeReadChannelValuesTask();
        }
    }

    private void executeReadChannelValuesTask() {
        GetChannelValueTask task = new GetChannelValueTask();
        // The end index is inclusive, so this reads channel indexes 0 through mPresetValueLength -
        // 1.
        task.setData(0, mPresetValueLength - 1);
        executeTask(task, STEP_7_READ_CHANNEL_VALUES);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_1_SAVE_PRESETS:
                if (mTask instanceof SavePresetValueTask) {
                    // Keyed by the preset index the sub-task was built with.
                    mPresetValueResult.put( ((SavePresetValueTask)mTask).getIndex(), ((SavePresetValueTask)mTask).getResult().getPresetValue());
                }
                mIndex++;
                executeSavePresetTask();
                break;
            case STEP_2_SHUT_DOWN_GROUPS:
                // Results of the zero, shut-down and open writes are not kept; only the cursor
                // moves on.
                mIndex++;
                executeShutDownOnGroupsTask();
                break;
            case STEP_3_SAVE_GROUPS:
                if (mTask instanceof WriteGroupValueTask) {
                    mGroupValueResults.put( ((WriteGroupValueTask)mTask).getIndex(), ((WriteGroupValueTask)mTask).getResult().getGroupValues());
                }
                mIndex++;
                executeSaveGroupTask();
                break;
            case STEP_4_SHUT_DOWN_GROUPS:
                mIndex++;
                executeShutDownGroupsWithMembersTask();
                break;
            case STEP_5_OPEN_GROUPS:
                mIndex++;
                executeOpenGroupTask();
                break;
            case STEP_6_SHUT_DOWN_MAPPING_MODULES:
                executeReadChannelValuesTask();
                break;
            case STEP_7_READ_CHANNEL_VALUES:
                mChannelValueResult = ((GetChannelValueTask)mTask).getResult();
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int error) {
        // Any sub-task error is passed on unchanged, and no later phase starts.
        mTaskCallback.onError(error);
    }

    public SparseArray<byte[]> getGroupValueResults() {
        return mGroupValueResults;
    }

    public SparseArray<byte[]> getPresetValueResults() {
        return mPresetValueResult;
    }

    public ChannelValueCharacteristic getChannelValueResult() {
        return mChannelValueResult;
    }
}
