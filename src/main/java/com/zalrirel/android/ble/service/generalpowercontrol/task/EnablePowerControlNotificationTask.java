/*
 * Turns on notifications for the general power control service's notification characteristic by
 * passing that service and characteristic UUID to the shared notification task, with
 * ENABLE_POWER_CONTROL_NOTIFICATION_FAIL as the error it reports when this fails.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractNotificationTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.NotificationCharacteristic;

public class EnablePowerControlNotificationTask extends AbstractNotificationTask {
    private static final String TAG = "EnablePowerControlNotificationTask";

    public EnablePowerControlNotificationTask() {
        super(GeneralPowerControlService.sUuid, NotificationCharacteristic.sUuid, false, true,
            TaskError.ENABLE_POWER_CONTROL_NOTIFICATION_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

}
