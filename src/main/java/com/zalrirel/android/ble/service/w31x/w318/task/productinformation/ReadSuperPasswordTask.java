/*
 * Reads SuperPasswordCharacteristic from ProductInformationService and fails with
 * READ_SUPER_PASSWORD_FAIL. getResult casts the inherited mReadResult, so it holds a value only
 * after the read has completed.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation.ProductInformationService;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation.SuperPasswordCharacteristic;

public class ReadSuperPasswordTask extends AbstractReadCharacteristicTask {

    private static final String TAG = "ReadSuperPasswordTask";

    /**
     * The constructor is package-private, so only tasks in this package can create this reader.
     */
    ReadSuperPasswordTask() {
        super(ProductInformationService.sUuid, SuperPasswordCharacteristic.sUuid, TaskError.READ_SUPER_PASSWORD_FAIL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public SuperPasswordCharacteristic getResult() {
        return (SuperPasswordCharacteristic) mReadResult;
    }

}
