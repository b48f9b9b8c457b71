/*
 * Writes one characteristic that the subclass supplies. execute asks for the characteristic and
 * its error code, gets the matching GATT characteristic from the connector and writes it.
 * consumeMessage completes on the write callback for the same UUID. It calls onDone after decoding
 * the reported value into mWriteResult, or reports the error code when the status is not success.
 */
package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.util.Attachments;

public abstract class AbstractWriteCharacteristicTask extends AbstractTask {

    private Characteristic mChar;
    private int mTaskError;
    protected Characteristic mWriteResult;

    @Override
    public void execute() {
        // The characteristic and the error code are fetched here rather than at construction, and
        // consumeMessage reads mChar, so execute has to run before any message is handled.
        mChar = getCharacteristic();
        mTaskError = getTaskError();
        BluetoothGattCharacteristic bleChar = mDevice.getConnector().get(mChar);
        mDevice.getConnector().writeCharacteristic(bleChar);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        if (msg.what == AbstractBleDevice.MSG_ON_CHARACTERISTIC_WRITE) {
            int status = (int) ((Attachments) msg.obj).get("attachment.gatt.status");
            CharacteristicData data = (CharacteristicData)
                    ((Attachments) msg.obj).get("attachment.gatt.characteristic.data");
            // A write callback for another characteristic returns false and leaves this task
            // waiting.
            if (mChar.getUuid().equals(data.mCharUuid)) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mTaskCallback.onError(mTaskError);
                } else {
                    mWriteResult = mDevice.getProfile().get(data);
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

    protected abstract Characteristic getCharacteristic();

    protected abstract int getTaskError();

}
