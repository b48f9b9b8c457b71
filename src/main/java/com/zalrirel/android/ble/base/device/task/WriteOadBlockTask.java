/*
 * Writes one OAD block to the block characteristic of the OAD service: getCharacteristic loads the
 * bytes given to setData into that characteristic, failures report WRITE_OAD_BLOCK_FAIL, and
 * getResult casts the inherited write result to BlockCharacteristic.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.oad.BlockCharacteristic;
import com.zalrirel.android.ble.base.profile.service.oad.OadService;

public class WriteOadBlockTask extends AbstractWriteCharacteristicTask {
    private static final String TAG = "WriteOadBlockTask";
    private byte[] mData;

    WriteOadBlockTask(byte[] data) {
        setData(data);
    }

    public void setData(byte[] data) {
        // Keeps the caller's array itself, not a copy, so later edits to that array change what
        // gets written.
        mData = data;
    }

    byte[] getData() {
        return mData;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public BlockCharacteristic getResult() {
        return (BlockCharacteristic) mWriteResult;
    }

    /**
     * To get the {@link Characteristic} which carries the OAD block data.
     * @return Characteristic
     */
    @Override
    protected Characteristic getCharacteristic() {
        BlockCharacteristic characteristic = (BlockCharacteristic) mDevice.getProfile().getService(OadService.sUuid).getCharacteristic(BlockCharacteristic.sUuid);
        characteristic.setValue(mData);
        return characteristic;
    }

    @Override
    protected int getTaskError() {
        return TaskError.WRITE_OAD_BLOCK_FAIL;
    }
}
