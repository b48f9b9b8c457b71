/*
 * Writes the close-engineer-mode command to the feature-state characteristic of the product
 * information service. The base write task handles the transfer and reports failures with the
 * close-engineer-mode error.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;

public class CloseEngineerModeTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = "CloseEngineerModeTask";

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        FeatureStateCharacteristic characteristic = (FeatureStateCharacteristic) mDevice.getProfile()
                .getService(ProductInformationService.sUuid).getCharacteristic(FeatureStateCharacteristic.sUuid);
        // The command is set on the characteristic before it is returned, so the value the base
        // class writes is this command.
        characteristic.setCloseEngineerModeCommand();
        return characteristic;
    }

    @Override
    protected int getTaskError() {
        return TaskError.CLOSE_ENGINEER_MODE_FAIL;
    }
}
