/*
 * Reads the admin password characteristic of the product information service, reports
 * READ_ADMIN_PASSWORD_FAIL if the read fails, and exposes the value read as an
 * AdminPasswordCharacteristic.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;

public class ReadAdminPasswordTask extends AbstractReadCharacteristicTask {
    private static final String TAG = "ReadAdminPasswordTask";

    public ReadAdminPasswordTask() {
        super(ProductInformationService.sUuid, AdminPasswordCharacteristic.sUuid,
                TaskError.READ_ADMIN_PASSWORD_FAIL);
    }

    public AdminPasswordCharacteristic getResult() {
        // The cast matches the characteristic UUID passed to the constructor.
        return (AdminPasswordCharacteristic) mReadResult;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
