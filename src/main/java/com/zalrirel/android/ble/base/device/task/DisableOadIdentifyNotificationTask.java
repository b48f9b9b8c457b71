/*
 * Unsubscribes from OAD identify notifications by fixing the service, the characteristic,
 * notification mode with enable set to false, and the matching error code.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.service.oad.IdentifyCharacteristic;
import com.zalrirel.android.ble.base.profile.service.oad.OadService;

public class DisableOadIdentifyNotificationTask extends AbstractNotificationTask {
    private static final String TAG = "DisableOadIdentifyNotificationTask";

    public DisableOadIdentifyNotificationTask() {
        super(OadService.sUuid, IdentifyCharacteristic.sUuid, false, false, TaskError.DISABLE_OAD_IDENTIFY_NOTIFICATION_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
