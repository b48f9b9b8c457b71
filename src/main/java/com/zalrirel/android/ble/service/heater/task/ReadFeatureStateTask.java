/*
 * Reads the feature-state characteristic of the heater service through the base read task, with
 * READ_FEATURE_STATE_FAIL as the error code.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class ReadFeatureStateTask extends AbstractReadCharacteristicTask {

    private static final String TAG = ReadFeatureStateTask.class.getSimpleName();

    public ReadFeatureStateTask() {
        super(HeaterService.sUuid, FeatureStateCharacteristic.sUuid, TaskError.READ_FEATURE_STATE_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Casts the base's stored read result; callers check password and access flags on it after
     * onDone.
     */
    public FeatureStateCharacteristic getResult() {
        return (FeatureStateCharacteristic) mReadResult;
    }

}
