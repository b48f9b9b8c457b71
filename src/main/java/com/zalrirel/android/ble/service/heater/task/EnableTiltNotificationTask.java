/*
 * Enables notification on the feature-state characteristic of the heater service through the base
 * notification task, passing two true flags whose meaning the base defines and
 * ENABLE_TILT_NOTIFICATION_FAIL as the error code.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractNotificationTask;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class EnableTiltNotificationTask extends AbstractNotificationTask {

    private static final String TAG = EnableTiltNotificationTask.class.getSimpleName();

    public EnableTiltNotificationTask() {
        super(HeaterService.sUuid, FeatureStateCharacteristic.sUuid, true, true, TaskError.ENABLE_TILT_NOTIFICATION_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

}
