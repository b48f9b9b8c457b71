/*
 * Saves a preset on the device and then reads it back. execute() writes a SAVE command for the
 * preset index, and when that finishes, onDone() reads that preset's value with the given length
 * and keeps the read as the result.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetValueCharacteristic;

public class SavePresetValueTask extends AbstractCombinedTask {

    private static final String TAG = "SavePresetValueTask";

    private static final int STEP_SAVE_PRESET_VALUE = 0;
    private static final int STEP_GET_PRESET_VALUE = 1;

    private int mIndex;
    private int mPresetValueLength;
    private PresetValueCharacteristic mResult;

    public SavePresetValueTask(int index, int presetValueLength) {
        mIndex = index;
        mPresetValueLength = presetValueLength;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void execute() {
        executeTask(
                new WritePresetValueTask(WritePresetValueTask.Type.SAVE, mIndex), STEP_SAVE_PRESET_VALUE);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_SAVE_PRESET_VALUE:
                GetPresetValueTask getPresetValueTask = new GetPresetValueTask();
                getPresetValueTask.setData(mIndex, mPresetValueLength);
                executeTask(getPresetValueTask, STEP_GET_PRESET_VALUE);
                break;
            case STEP_GET_PRESET_VALUE:
                // The result is what the device reports after the save, not what was sent.
                mResult = ((GetPresetValueTask)mTask).getResult();
                mTaskCallback.onDone();
            default:
                break;
        }
    }

    @Override
    public void onError(int error) {
        // Errors from either step are passed on unchanged, and the result then stays null.
        mTaskCallback.onError(error);
    }

    /**
     * SaveGroupsValueTask uses this to key the read-back value by preset index.
     */
    public int getIndex() {
        return mIndex;
    }

    public PresetValueCharacteristic getResult() {
        return mResult;
    }
}
