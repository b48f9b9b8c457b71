/*
 * Applies a brightness change to a color LED by turning it into a color change and running that as
 * a single sub-task. The channel value the sub-task returns is kept, and the new brightness is
 * taken from the change itself.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;
import com.zalrirel.android.util.LogExt;

public class SetColorLedBrightnessTask extends AbstractCombinedTask {
    private static final String TAG = "SetColorLedBrightnessTask";

    private AbstractPowerControlDevice.AbstractColorLed.BrightnessChange mChange;
    private ChannelValueCharacteristic mChannelValueCharacteristic;

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setData(AbstractPowerControlDevice.AbstractColorLed.BrightnessChange change) {
        LogExt.d(TAG, "setData(.)");
        mChange = change;
    }

    @Override
    public void execute() {
        AbstractPowerControlDevice.AbstractColorLed.Change colorChange = mChange.getColorChange();
        // A change that yields no color change fails at once with its own error code, and no
        // sub-task is started.
        if (colorChange == null) {
            mTaskCallback.onError(TaskError.SET_COLOR_LED_BRIGHTNESS_FAIL_SINCE_INVALID_CHANGE);
            return;
        }
        executeTask(new ChangeColorLedTask(colorChange), 0);
    }

    @Override
    public void onDone() {
        mChannelValueCharacteristic = ((ChangeColorLedTask)mTask).getResult();
        mTaskCallback.onDone();
    }

    @Override
    public void onError(int error) {
        // All sub-task errors are mapped to one code, separate from the invalid-change code used
        // in execute().
        mTaskCallback.onError(TaskError.SET_COLOR_LED_BRIGHTNESS_FAIL);
    }

    /**
     * Returns the change's target brightness, not a value read from the device.
     */
    public float getResult() {
        return mChange.getNextBrightness();
    }

    public ChannelValueCharacteristic getChannelValueCharacteristic() {
        return mChannelValueCharacteristic;
    }

    public AbstractPowerControlDevice.AbstractColorLed.BrightnessChange getChange() {
        return mChange;
    }
}
