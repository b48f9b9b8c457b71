/*
 * Reads the configuration characteristic of the configuration service. It passes READ_CONFIG_FAIL
 * to the base read task as its error code, and exposes the result typed as ConfigCharacteristic.
 */
package com.zalrirel.android.ble.service.w31x.w318.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.task.TaskError;
import com.zalrirel.android.ble.service.w31x.w318.profile.ConfigService;

public class ReadConfigTask extends AbstractReadCharacteristicTask {
    private static final String TAG = "ReadConfigTask";

    public ReadConfigTask() {
        super(ConfigService.sUuid, ConfigCharacteristic.sUuid, TaskError.READ_CONFIG_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Casts the base class's mReadResult, so the result means something only after the read has
     * finished.
     */
    public ConfigCharacteristic getResult() {
        return (ConfigCharacteristic) mReadResult;
    }
}
