/*
 * Writes a prepared byte array to the configuration characteristic. getCharacteristic looks up the
 * characteristic in the connected device's profile by service and characteristic UUID, loads mData
 * into it and returns it to the base write task. setData must be called before the write runs, and
 * getResult casts whatever the base class stored in mWriteResult.
 */
package com.zalrirel.android.ble.service.w31x.w318.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.task.TaskError;
import com.zalrirel.android.ble.service.w31x.w318.profile.ConfigService;

public class WriteConfigTask extends AbstractWriteCharacteristicTask {
    private static final String TAG = "WriteConfigTask";
    
    private byte[] mData;
    
    /**
     * Keeps the array reference without copying it, so changes made to the array before
     * getCharacteristic runs are included in the value that gets set.
     */
    public void setData(byte[] data) {
        mData = data;
    }
    
    @Override
    protected Characteristic getCharacteristic() {
        // Finding the characteristic depends on the device's profile containing ConfigService with
        // ConfigCharacteristic registered, as AbstractW318Profile and ConfigService provide.
        ConfigCharacteristic characteristic = (ConfigCharacteristic) mDevice.getProfile().getService(ConfigService.sUuid).getCharacteristic(ConfigCharacteristic.sUuid);
        characteristic.setValue(mData);
        return characteristic;
    }
    
    @Override
    protected String getTag() {
        return TAG;
    }
    
    public ConfigCharacteristic getResult() {
        return (ConfigCharacteristic) mWriteResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.WRITE_CONFIG_FAIL;
    }
}
