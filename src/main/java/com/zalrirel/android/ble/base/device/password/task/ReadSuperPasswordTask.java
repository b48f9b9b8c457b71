/*
 * Reads the super password characteristic of the product information service, reports
 * READ_SUPER_PASSWORD_FAIL if the read fails, and exposes the value read as a
 * SuperPasswordCharacteristic.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;
import com.zalrirel.android.ble.base.profile.service.productinformation.SuperPasswordCharacteristic;

public class ReadSuperPasswordTask extends AbstractReadCharacteristicTask {
    private static final String TAG = "ReadSuperPasswordTask";

    public ReadSuperPasswordTask() {
        super(ProductInformationService.sUuid, SuperPasswordCharacteristic.sUuid,
                TaskError.READ_SUPER_PASSWORD_FAIL);
    }

    public SuperPasswordCharacteristic getResult() {
        // The cast matches the characteristic UUID passed to the constructor.
        return (SuperPasswordCharacteristic) mReadResult;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
