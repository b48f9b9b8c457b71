/*
 * Writes the heater's feature-state characteristic with the tilt flag cleared while keeping the
 * indicator LED state the device reports, using RESET_TILT_FAIL as the error code.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class ResetTiltTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = ResetTiltTask.class.getSimpleName();

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        // The characteristic object from the device profile is changed in place and returned for
        // the base class to write.
        FeatureStateCharacteristic v = (FeatureStateCharacteristic) mDevice
                .getProfile()
                .getService(HeaterService.sUuid)
                .getCharacteristic(FeatureStateCharacteristic.sUuid);
        // The first argument keeps the LED on or off as now; false clears the tilt flag.
        v.setData(((Heater) mDevice).isIndicatorLedOn(), false);
        return v;
    }

    public FeatureStateCharacteristic getResult() {
        return (FeatureStateCharacteristic) mWriteResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.RESET_TILT_FAIL;
    }

}
