/*
 * Reads AdminPasswordCharacteristic from ProductInformationService and fails with
 * READ_ADMIN_PASSWORD_FAIL. getResult casts the inherited mReadResult, so it holds a value only
 * after the read has completed.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation.ProductInformationService;

public class ReadAdminPasswordTask extends AbstractReadCharacteristicTask {

    private static final String TAG = "ReadAdminPasswordTask";

    /**
     * The constructor is package-private, so only tasks in this package can create this reader.
     */
    ReadAdminPasswordTask() {
        super(ProductInformationService.sUuid, AdminPasswordCharacteristic.sUuid, TaskError.READ_ADMIN_PASSWORD_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public AdminPasswordCharacteristic getResult() {
        return (AdminPasswordCharacteristic) mReadResult;
    }

}
