/*
 * Writes a device name to the name characteristic through AbstractWriteCharacteristicTask. The
 * written characteristic is exposed through getResult, and a failed write is reported as
 * WRITE_NAME_FAIL.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.DeviceNameCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;

public class WriteNameTask extends AbstractWriteCharacteristicTask {
    private static final String TAG = "WriteNameTask";

    private String mName;

    public WriteNameTask(String name) {
        super();
        // The name can also be replaced later with setData, as long as that happens before
        // getCharacteristic reads it.
        setData(name);
    }

    public void setData(String name) {
        mName = name;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        DeviceNameCharacteristic characteristic = (DeviceNameCharacteristic)(
                mDevice.getProfile().
                getService(ProductInformationService.sUuid).
                getCharacteristic(DeviceNameCharacteristic.sUuid)
        );

        // The stored name is copied into the characteristic only when the write is prepared.
        characteristic.setName(mName);
        return characteristic;
    }

    /**
     * Casts the base class's write result to the name characteristic type.
     */
    public DeviceNameCharacteristic getResult() {
        return (DeviceNameCharacteristic)mWriteResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.WRITE_NAME_FAIL;
    }
}
