/*
 * Prepares the admin password characteristic for the write performed by AbstractWritePasswordTask.
 * The write type decides which field receives the password. A failed write is reported as
 * WRITE_ADMIN_PASSWORD_FAIL.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;

public class WriteAdminPasswordTask extends AbstractWritePasswordTask {
    private static final String TAG = "WriteAdminPasswordTask";

    public WriteAdminPasswordTask(WriteType writeType, String password) {
        super(writeType, password);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        // Looks up the characteristic in the product information service of the device profile.
        // The cast assumes that UUID is registered with this class.
        AdminPasswordCharacteristic passwordCharacteristic = (AdminPasswordCharacteristic)(mDevice.getProfile().
                getService(ProductInformationService.sUuid).
                getCharacteristic(AdminPasswordCharacteristic.sUuid));

        // VERIFY fills the verify field and CREATE the new-password field. Any other type returns
        // the characteristic with its current values.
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
        return TaskError.WRITE_ADMIN_PASSWORD_FAIL;
    }
}
