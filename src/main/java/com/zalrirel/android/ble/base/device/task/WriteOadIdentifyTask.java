/*
 * Writes OAD identify data to the identify characteristic of the OAD service: getCharacteristic
 * looks that characteristic up and loads the bytes from setData, getResult casts the inherited
 * write result to IdentifyCharacteristic, and failures report WRITE_OAD_IDENTIFY_FAIL.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.oad.IdentifyCharacteristic;
import com.zalrirel.android.ble.base.profile.service.oad.OadService;

public class WriteOadIdentifyTask extends AbstractWriteCharacteristicTask {
    private static final String TAG = "WriteOadIdentifyTask";
    static final byte LOCATION_A = 0;
    static final byte LOCATION_B = 1;

    private byte[] mData;

    WriteOadIdentifyTask(byte[] data) {
        setData(data);
    }

    public void setData(byte[] data) {
        // Stores the array reference without copying it, so changes the caller makes before
        // getCharacteristic runs are written.
        mData = data;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * To get the {@link Characteristic} which carries the OAD identify data.
     * @return Characteristic
     */
    @Override
    protected Characteristic getCharacteristic() {
        // A null from either lookup makes this chain throw before any value is set.
        IdentifyCharacteristic characteristic = (IdentifyCharacteristic) mDevice.getProfile().getService(OadService.sUuid).getCharacteristic(IdentifyCharacteristic.sUuid);
        characteristic.setValue(mData);
        return characteristic;
    }

    public IdentifyCharacteristic getResult() {
        return (IdentifyCharacteristic) mWriteResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.WRITE_OAD_IDENTIFY_FAIL;
    }
}
