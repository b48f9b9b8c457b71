/*
 * Writes a new device name to the name characteristic of the heater service. The name is stored at
 * construction or replaced through setData, and getCharacteristic copies it in when building the
 * write. A failed write reports WRITE_NAME_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.heater.profile.DeviceNameCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class WriteNameTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = "WriteNameTask";

    private String mName;

    public WriteNameTask(String name) {
        // The constructor stores the name through setData, so both paths assign mName the same
        // way.
        setData(name);
    }

    /**
     * The name written is whatever mName holds when getCharacteristic runs, so a call before that
     * changes what is sent.
     */
    public void setData(String name) {
        mName = name;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        DeviceNameCharacteristic characteristic = (DeviceNameCharacteristic)
                mDevice.getProfile().getService(HeaterService.sUuid).getCharacteristic(DeviceNameCharacteristic.sUuid);
        characteristic.setName(mName);
        return characteristic;
    }

    @SuppressWarnings("unchecked")
    public DeviceNameCharacteristic getResult() {
        // Returns the inherited write result cast to DeviceNameCharacteristic.
        return (DeviceNameCharacteristic) mWriteResult;
    }

    @Override
    protected int getTaskError() {
        // WRITE_NAME_FAIL comes from the imported password TaskError rather than the heater class
        // in this package.
        return TaskError.WRITE_NAME_FAIL;
    }
}
