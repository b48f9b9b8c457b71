/*
 * Reads the config characteristic from the config service through the shared read-task base and
 * reports READ_CONFIG_FAIL when the read fails. getResult exposes the read value already typed as
 * ConfigCharacteristic.
 */
package com.zalrirel.android.ble.service.w31x.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.profile.ConfigService;

public class ReadConfigTask extends AbstractReadCharacteristicTask {
    private static final String TAG = "ReadConfigTask";

    public ReadConfigTask() {
        super(ConfigService.sUuid, ConfigCharacteristic.sUuid, TaskError.READ_CONFIG_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public ConfigCharacteristic getResult() {
        return (ConfigCharacteristic) mReadResult;
    }
}
