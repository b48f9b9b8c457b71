/*
 * Writes a characteristic chosen by a subclass and finishes as soon as a successful write callback
 * for its UUID arrives, without waiting for any notification. A notification whose content has the
 * same UUID is kept as the result if it is consumed before that callback. Otherwise the result is
 * the profile's characteristic built from the written data. execute must run first, because it
 * caches the characteristic and error code that consumeMessage compares against.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.NotificationCharacteristic;
import com.zalrirel.android.util.Attachments;

public abstract class AbstractSetCharacteristicTask extends AbstractTask {

    protected Characteristic mResult;

    private Characteristic mChar;
    private int mTaskError;
    /**
     * Set once a matching notification has been consumed, so a later successful write keeps the
     * notification content as mResult.
     */
    private boolean mGetNotification;

    protected abstract Characteristic getCharacteristic();
    protected abstract int getTaskError();

    @Override
    public void execute() {
        mChar = getCharacteristic();
        mTaskError = getTaskError();

        BluetoothGattCharacteristic gattChar = mDevice.getConnector().get(mChar);
        mDevice.getConnector().writeCharacteristic(gattChar);
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean consumeMessage(Message msg) {
        boolean consumed = false;
        switch (msg.what) {
            case AbstractBleDevice.MSG_ON_CHARACTERISTIC_WRITE: {
                int status = (Integer) ((Attachments) msg.obj).get("attachment.gatt.status");
                CharacteristicData data = (CharacteristicData) ((Attachments) msg.obj)
                        .get("attachment.gatt.characteristic.data");

                // Only callbacks for this characteristic's UUID are consumed; others return false.
                if (mChar.getUuid().equals(data.mCharUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // Failure reports the subclass error code and leaves mResult as it was.
                        mTaskCallback.onError(mTaskError);
                    } else {
                        // Without a notification the written characteristic itself is the result
                        if (!mGetNotification) {
                            mResult = mDevice.getProfile().get(data);
                        }
                        // Completion does not wait for a notification; one arriving after this
                        // still overwrites mResult and is consumed.
                        mTaskCallback.onDone();
                    }
                    consumed = true;
                }

                break;
            }
            case AbstractBleDevice.MSG_ON_CHARACTERISTIC_CHANGED: {
                CharacteristicData data = (CharacteristicData) ((Attachments) msg.obj)
                        .get("attachment.gatt.characteristic.data");
                Characteristic character = mDevice.getProfile().get(data);

                if (character instanceof NotificationCharacteristic) {
                    Characteristic notiContent = ((NotificationCharacteristic)character).getContent();

                    if (isRightNotification(notiContent)) {
                        mResult = notiContent;
                        mGetNotification = true;
                        consumed = true;
                    }
                }

                break;
            }
        }

        return consumed;
    }

    /**
     * The default match compares against the written characteristic's UUID; subclasses can
     * override it.
     */
    protected boolean isRightNotification(Characteristic notification) {
        return notification.getUuid().equals(mChar.getUuid());
    }
}
