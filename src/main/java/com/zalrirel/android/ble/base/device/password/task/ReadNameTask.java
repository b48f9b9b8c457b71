/*
 * Reads the device name characteristic of the product information service, reports READ_NAME_FAIL
 * if the read fails, and exposes the value read as a DeviceNameCharacteristic.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.DeviceNameCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;

public class ReadNameTask extends AbstractReadCharacteristicTask {
    private static final String TAG = "ReadNameTask";

    public ReadNameTask() {
        super(ProductInformationService.sUuid, DeviceNameCharacteristic.sUuid,
                TaskError.READ_NAME_FAIL);
    }

    public DeviceNameCharacteristic getResult() {
        // The cast matches the characteristic UUID passed to the constructor.
        return (DeviceNameCharacteristic) mReadResult;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
