/*
 * Sends one request through the OTA service's update characteristic and waits for the device to
 * answer. execute serializes the subclass's request into that characteristic and starts a GATT
 * write. consumeMessage then watches for the write acknowledgement and, if the subclass asks for
 * it, a notification on the same characteristic. The task reports done once both have arrived, in
 * either order, and keeps the notification bytes in mResult for subclasses to parse.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.ota.OtaService;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.ota.UpdateCharacteristic;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.IRequest;
import com.zalrirel.android.util.Attachments;

abstract class AbstractSendRequestTask extends AbstractTask {

    /**
     * Checksum type that subclasses pass both to the request they build and to the response they
     * parse.
     */
    protected final int mChecksumType;

    /**
     * When false, a successful write alone completes the task and mResult stays null.
     */
    private final boolean mHasNotification;

    /**
     * Raw value of the update characteristic from the last notification; null until one arrives.
     */
    private byte[] mResult;

    /**
     * Set by a successful write acknowledgement, not by a reply from the device.
     */
    private boolean mResponseReceived;

    private boolean mNotificationReceived;

    AbstractSendRequestTask(int checksumType, boolean hasNotification) {
        mChecksumType = checksumType;
        mHasNotification = hasNotification;
    }

    @Override
    public void execute() {
        IRequest request = getRequest();
        UpdateCharacteristic updateCharacteristic = (UpdateCharacteristic) mDevice.getProfile().getService(OtaService.sUuid).getCharacteristic(UpdateCharacteristic.sUuid);
        updateCharacteristic.setValue(request.toBytes());

        BluetoothGattCharacteristic btGattCharacteristic = mDevice.getConnector().get(updateCharacteristic);
        mDevice.getConnector().writeCharacteristic(btGattCharacteristic);
    }

    @Override
    public boolean consumeMessage(Message message) {
        switch (message.what) {
            // characteristic write finished
            case AbstractBleDevice.MSG_ON_CHARACTERISTIC_WRITE:
                int status = (int) ((Attachments) message.obj).get("attachment.gatt.status");
                CharacteristicData data = (CharacteristicData) ((Attachments) message.obj).get("attachment.gatt.characteristic.data");
                if (!UpdateCharacteristic.sUuid.equals(data.mCharUuid)) {
                    return false;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    // A failed write reports the subclass's error code and leaves both flags
                    // unchanged.
                    mTaskCallback.onError(getTaskError());
                } else {
                    mResponseReceived = true;
                    // Finishes here only if no notification is expected or one already came before
                    // the acknowledgement; otherwise the notification branch finishes.
                    if (!mHasNotification || mNotificationReceived) {
                        mTaskCallback.onDone();
                    }
                }
                return true;

            // characteristic notification received
            case AbstractBleDevice.MSG_ON_CHARACTERISTIC_CHANGED:
                data = (CharacteristicData) ((Attachments) message.obj).get("attachment.gatt.characteristic.data");
                // Unlike the write branch, a notification is matched by resolving its data to a
                // profile characteristic and checking its type, not by comparing UUIDs.
                Characteristic characteristic = mDevice.getProfile().get(data);
                if (!(characteristic instanceof UpdateCharacteristic)) {
                    return false;
                }
                mResult = characteristic.getValue();
                mNotificationReceived = true;
                if (mResponseReceived) {
                    mTaskCallback.onDone();
                }
                return true;

            default:
                return false;
        }
    }

    @Override
    public void cancel() {

    }

    abstract IRequest getRequest();

    public byte[] getResult() {
        return mResult;
    }

    protected abstract int getTaskError();
}
