/*
 * Writes caller-supplied bytes to the config characteristic. When the write base asks for the
 * characteristic, the task looks up the instance held by the device's profile, replaces its value
 * with mData and returns it. mData is read only at that point, so setData must be called before
 * the task runs. A failed write reports WRITE_CONFIG_FAIL.
 */
package com.zalrirel.android.ble.service.w31x.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.profile.ConfigService;

public class WriteConfigTask extends AbstractWriteCharacteristicTask {
    private static final String TAG = "WriteConfigTask";
    private byte[] mData;

    public void setData(byte[] data) {
        mData = data;
    }

    @Override
    protected Characteristic getCharacteristic() {
        ConfigCharacteristic c = (ConfigCharacteristic) mDevice.getProfile()
                .getService(ConfigService.sUuid).getCharacteristic(ConfigCharacteristic.sUuid);
        c.setValue(mData);
        return c;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public ConfigCharacteristic getResult() {
        return (ConfigCharacteristic) mWriteResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.WRITE_CONFIG_FAIL;
    }
}
