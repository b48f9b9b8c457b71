/*
 * Configures notification on the OTA service's update characteristic by passing its UUIDs, two
 * flags and ENABLE_UPDATE_NOTIFICATION_FAIL as the error code to AbstractNotificationTask;
 * FirmwareUpdateTask runs it before any request that waits for a notification.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.ble.base.device.task.AbstractNotificationTask;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.ota.OtaService;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.ota.UpdateCharacteristic;

class EnableUpdateNotificationTask extends AbstractNotificationTask {

    private static final String TAG = "EnableUpdateNotificationTask";

    EnableUpdateNotificationTask() {
        super(OtaService.sUuid, UpdateCharacteristic.sUuid, false, true, TaskError.ENABLE_UPDATE_NOTIFICATION_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
