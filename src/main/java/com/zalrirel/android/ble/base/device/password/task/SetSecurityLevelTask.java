/*
 * Writes the security-level setting to the device. getCharacteristic takes the feature state
 * characteristic from the device profile, sets its reduce flag from mReduceSecurityLevel, and
 * returns it to the base write task. getTaskError supplies SET_SECURITY_LEVEL_FAIL as the failure
 * code.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;

public class SetSecurityLevelTask extends AbstractWriteCharacteristicTask {
    private static final String TAG = "SetSecurityLevelTask";

    private boolean mReduceSecurityLevel;

    public SetSecurityLevelTask(boolean reduceSecurityLevel) {
        setData(reduceSecurityLevel);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * A change made after construction takes effect only if it happens before getCharacteristic
     * builds the value to write.
     */
    public void setData(boolean reduceSecurityLevel) {
        mReduceSecurityLevel = reduceSecurityLevel;
    }

    @Override
    protected Characteristic getCharacteristic() {
        FeatureStateCharacteristic c = (FeatureStateCharacteristic)
                mDevice.getProfile()
                        .getService(ProductInformationService.sUuid)
                        .getCharacteristic(FeatureStateCharacteristic.sUuid);
        // true asks for the reduced level and false for the normal one, as the callers in this
        // package use it.
        c.reduceSecurityLevel(mReduceSecurityLevel);
        return c;
    }

    @Override
    protected int getTaskError() {
        return TaskError.SET_SECURITY_LEVEL_FAIL;
    }
}
