/*
 * Turns notification or indication on or off for one characteristic. execute first subscribes on
 * the local side, then writes the client characteristic configuration descriptor. consumeMessage
 * finishes the task when the matching descriptor-write callback arrives. A success status calls
 * onDone, and any failure reports the error code given at construction. Subclasses fix the
 * service, the characteristic and the mode through the constructor and supply only a tag.
 */
package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;

import java.util.UUID;

public abstract class AbstractNotificationTask extends AbstractTask {

    // 特征所属的Service
    private UUID mServiceId;
    // 哪一个特征收到通知
    private UUID mCharId;
    // true表示indication，false表示notification
    private boolean mIndicationOrNotification;
    /**
     * True subscribes and false unsubscribes; together with the indication flag it picks the
     * descriptor value that is written.
     */
    private boolean mEnable;
    /**
     * Passed to onError both when the local subscribe call fails and when the descriptor write
     * returns a non-success status.
     */
    private int mTaskError;

    public AbstractNotificationTask(UUID serviceId, UUID charId,
                                    boolean indicationOrNotification,
                                    boolean enable, int taskError) {
        mServiceId = serviceId;
        mCharId = charId;
        mIndicationOrNotification = indicationOrNotification;
        mEnable = enable;
        mTaskError = taskError;
    }

    @Override
    public void execute() {
        BluetoothGattCharacteristic bleChar =
                mDevice.getConnector().getService(mServiceId).getCharacteristic(mCharId);
        BluetoothGattDescriptor descriptor = bleChar.getDescriptor(Characteristic.CLIENT_CHARACTERISTIC_CONFIG);
        // A failed local subscribe reports the error and stops before writing the descriptor.
        if (!mDevice.getConnector().setCharacteristicNotification(bleChar, mEnable)) {
            mTaskCallback.onError(mTaskError);
            return;
        } else {
            LogExt.d(getTag(), "setCharacteristicNotification(true)");
        }

        if (mIndicationOrNotification) {
            // Indication can only be switched on here; asking to switch it off throws before the
            // descriptor is written.
            if (!mEnable) {
                throw new RuntimeException();
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            if (mEnable) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
        }

        // Completion is not reported here; the task stays running until consumeMessage sees
        // MSG_ON_DESCRIPTOR_WRITE.
        mDevice.getConnector().writeDescriptor(descriptor);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        if (msg.what == AbstractBleDevice.MSG_ON_DESCRIPTOR_WRITE) {
            int status = (int) ((Attachments) msg.obj).get("attachment.gatt.status");
            LogExt.d(getTag(), "status=" + status);
            BluetoothGattDescriptor desc =
                    (BluetoothGattDescriptor) ((Attachments) msg.obj).get("attachment.gatt.descriptor");
            // Both the characteristic UUID and the descriptor UUID must match, so writes to other
            // descriptors return false and the task keeps waiting.
            if (desc.getCharacteristic().getUuid().equals(mCharId)
                    && desc.getUuid().equals(Characteristic.CLIENT_CHARACTERISTIC_CONFIG)) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mTaskCallback.onError(mTaskError);
                } else {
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
