/*
 * Reads the feature state characteristic of the product information service, reports
 * READ_FEATURE_STATE_FAIL if the read fails, and exposes the value read as a
 * FeatureStateCharacteristic.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;

public class ReadFeatureStateTask extends AbstractReadCharacteristicTask {
    private static final String TAG = "ReadFeatureStateTask";

    public ReadFeatureStateTask() {
        super(ProductInformationService.sUuid, FeatureStateCharacteristic.sUuid,
                TaskError.READ_FEATURE_STATE_FAIL);
    }

    public FeatureStateCharacteristic getResult() {
        // The password and security-level tasks read their access and security flags from this
        // result.
        return (FeatureStateCharacteristic) mReadResult;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
