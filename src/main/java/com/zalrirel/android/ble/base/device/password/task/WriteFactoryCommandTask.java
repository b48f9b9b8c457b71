/*
 * Puts the erase command into the factory command characteristic so
 * AbstractWriteCharacteristicTask can write it. A failed write is reported as
 * WRITE_FACTORY_COMMAND_FAIL.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.FactoryCommandCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;

public class WriteFactoryCommandTask extends AbstractWriteCharacteristicTask {
    private static final String TAG = "WriteFactoryCommandTask";

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        // Looks up the characteristic in the product information service; the cast assumes that
        // UUID maps to this class.
        FactoryCommandCharacteristic characteristic = (FactoryCommandCharacteristic)(mDevice.getProfile().
                getService(ProductInformationService.sUuid).
                getCharacteristic(FactoryCommandCharacteristic.sUuid));

        // The erase command is set again on every call, before the characteristic is returned for
        // writing.
        characteristic.setEraseCommand();
        return characteristic;
    }

    @Override
    protected int getTaskError() {
        return TaskError.WRITE_FACTORY_COMMAND_FAIL;
    }
}
