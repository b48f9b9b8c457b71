/*
 * Reads the preset setup state and then the preset currently in use, by running a
 * GetPresetSetupStateTask followed by a GetPresetInUseTask and keeping each result. The caller is
 * told done only after the second read. An error from either read is forwarded at once and stops
 * the sequence.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

/**
 * 获取情景设定状态和正在用的情景
 */
public class GetPresetConfigurationTask extends AbstractCombinedTask {

    private static final String TAG = "GetPresetConfigurationTask";
    private static final int STEP_GET_PRESET_SETUP_STATUS = 0;
    private static final int STEP_GET_PRESET_IN_USE = 1;

    /**
     * These remain 0 and null until their reads finish.
     */
    private int mPresetInUse;
    private byte[] mPresetSetupState;

    @Override
    public void execute() {
        executeTask(new GetPresetSetupStateTask(), STEP_GET_PRESET_SETUP_STATUS);
    }

    @Override
    public void onDone() {
        switch (mStep) {
        case STEP_GET_PRESET_SETUP_STATUS:
            mPresetSetupState = ((GetPresetSetupStateTask) mTask).getResult();
            executeTask(new GetPresetInUseTask(), STEP_GET_PRESET_IN_USE);
            break;
        case STEP_GET_PRESET_IN_USE:
            mPresetInUse = ((GetPresetInUseTask) mTask).getResult();
            mTaskCallback.onDone();
            break;
        default:
            break;
        }
    }

    @Override
    public void onError(int errorStatus) {
        mTaskCallback.onError(errorStatus);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public PresetConfiguration getResult() {
        // Builds a new PresetConfiguration on every call from whatever values are held at that
        // moment, so call it only after the task is done.
        return new PresetConfiguration(mPresetSetupState, mPresetInUse);
    }
}
