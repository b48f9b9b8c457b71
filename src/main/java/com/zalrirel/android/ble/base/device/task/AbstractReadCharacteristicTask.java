/*
 * Reads one characteristic. execute starts a GATT read of the characteristic that the constructor
 * chose. consumeMessage waits for the read callback whose characteristic UUID matches. On success
 * it decodes the value through the device profile into mReadResult and calls onDone; on any other
 * status it reports the constructor's error code.
 */
package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.util.Attachments;

import java.util.UUID;

/**
 * Child-class must supply the serviceId, charId and task error.
 */
public abstract class AbstractReadCharacteristicTask extends AbstractTask {

    // 特征所属的Service
    private UUID mServiceId;
    // 读取哪一个特征
    private UUID mCharId;
    private int mTaskError;
    /**
     * Stays null until a matching read callback with a success status arrives.
     */
    protected Characteristic mReadResult;

    public AbstractReadCharacteristicTask(UUID serviceId, UUID charId, int taskError) {
        mServiceId = serviceId;
        mCharId = charId;
        mTaskError = taskError;
    }

    @Override
    public void execute() {
        BluetoothGattCharacteristic bleChar =
                mDevice.getConnector().getService(mServiceId).getCharacteristic(mCharId);
        mDevice.getConnector().readCharacteristic(bleChar);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        if (msg.what == AbstractBleDevice.MSG_ON_CHARACTERISTIC_READ) {
            int status = (int) ((Attachments) msg.obj).get("attachment.gatt.status");
            CharacteristicData data = (CharacteristicData)
                    ((Attachments) msg.obj).get("attachment.gatt.characteristic.data");
            // A read callback for another characteristic returns false and leaves this task
            // waiting.
            if (mCharId.equals(data.mCharUuid)) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mTaskCallback.onError(mTaskError);
                } else {
                    mReadResult = mDevice.getProfile().get(data);
                    mTaskCallback.onDone();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void cancel() {
    }

}
