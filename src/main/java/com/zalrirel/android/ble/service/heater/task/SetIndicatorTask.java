/*
 * Writes the heater's feature-state characteristic with the indicator LED set to the constructor
 * value while keeping the device's current tilt-triggered flag, using SET_INDICATOR_FAIL as the
 * error code.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class SetIndicatorTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = SetIndicatorTask.class.getSimpleName();

    private boolean mOn;

    public SetIndicatorTask(boolean on) {
        setData(on);
    }

    private void setData(boolean on) {
        mOn = on;
    }

    @Override
    protected Characteristic getCharacteristic() {
        FeatureStateCharacteristic v = (FeatureStateCharacteristic) mDevice
                .getProfile()
                .getService(HeaterService.sUuid)
                .getCharacteristic(FeatureStateCharacteristic.sUuid);
        // Passing the current tilt state keeps a write to the indicator from changing the tilt
        // flag; ResetTiltTask does the reverse.
        v.setData(mOn, ((Heater) mDevice).isTiltTriggered());
        return v;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public FeatureStateCharacteristic getResult() {
        // Casts the base's stored write result to the feature-state type.
        return (FeatureStateCharacteristic) mWriteResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.SET_INDICATOR_FAIL;
    }

}
