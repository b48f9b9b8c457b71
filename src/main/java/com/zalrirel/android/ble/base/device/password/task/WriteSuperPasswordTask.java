/*
 * Prepares the super password characteristic for the write performed by AbstractWritePasswordTask.
 * VERIFY puts the password in the verify field and CREATE in the new-password field. A failed
 * write is reported as WRITE_SUPER_PASSWORD_FAIL.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;
import com.zalrirel.android.ble.base.profile.service.productinformation.SuperPasswordCharacteristic;

public class WriteSuperPasswordTask extends AbstractWritePasswordTask {
    private static final String TAG = "WriteSuperPasswordTask";

    public WriteSuperPasswordTask(WriteType writeType, String password) {
        super(writeType, password);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        // Looks up the characteristic in the product information service; the cast assumes that
        // UUID is registered with this class.
        SuperPasswordCharacteristic passwordCharacteristic = (SuperPasswordCharacteristic)(mDevice.getProfile().
                getService(ProductInformationService.sUuid).
                getCharacteristic(SuperPasswordCharacteristic.sUuid));

        // Any write type other than VERIFY or CREATE leaves the characteristic's values as they
        // are.
        switch(mWriteType) {
            case VERIFY:
                passwordCharacteristic.setVerifyPassword(mPassword);
                break;
            case CREATE:
                passwordCharacteristic.setNewPassword(mPassword);
                break;
            default:
                // Do nothing
        }

        return passwordCharacteristic;
    }

    @Override
    protected int getTaskError() {
        return TaskError.WRITE_SUPER_PASSWORD_FAIL;
    }
}
