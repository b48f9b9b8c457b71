/*
 * Runs one GATT write for a characteristic chosen by a subclass, and completes only after two
 * separate events. One is a successful write callback for that characteristic's UUID. The other is
 * a change notification whose wrapped content has the same UUID. execute caches the characteristic
 * and error code from the two abstract hooks and then writes. consumeMessage is fed device
 * messages afterward and calls onDone when the second of the two events arrives, in either order;
 * a failed write status reports the subclass error code instead.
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

public abstract class AbstractGetCharacteristicTask extends AbstractTask {

    /**
     * Content of the matching notification; stays null until that notification has been consumed.
     */
    protected Characteristic mResult;

    /**
     * Cached by execute; consumeMessage dereferences it, so messages must not be fed before
     * execute runs.
     */
    private Characteristic mChar;
    private int mTaskError;
    /**
     * Each flag records one of the two required events, and whichever event lands second triggers
     * onDone.
     */
    private boolean mResponseReceived;
    private boolean mNotificationReceived;

    protected abstract Characteristic getCharacteristic();
    protected abstract int getTaskError();

    @Override
    public void execute() {
        mChar = getCharacteristic();
        mTaskError = getTaskError();

        // The connector maps the profile characteristic to its GATT object; the write's outcome is
        // handled later in consumeMessage, not here.
        BluetoothGattCharacteristic gattChar = mDevice.getConnector().get(mChar);
        mDevice.getConnector().writeCharacteristic(gattChar);
    }

    @Override
    public void cancel() {

    }

    // The task is done only after both the write response and the matching notification arrived.
    @Override
    public boolean consumeMessage(Message msg) {
        boolean consumed = false;
        switch (msg.what) {
            case AbstractBleDevice.MSG_ON_CHARACTERISTIC_WRITE: {
                int status = (Integer) ((Attachments) msg.obj).get("attachment.gatt.status");
                CharacteristicData data = (CharacteristicData) ((Attachments) msg.obj)
                        .get("attachment.gatt.characteristic.data");

                // Write callbacks for other UUIDs leave consumed false, so this task never claims
                // them.
                if (mChar.getUuid().equals(data.mCharUuid)) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        // A failed write ends the task with the subclass error, and the response
                        // flag stays false.
                        mTaskCallback.onError(mTaskError);
                    } else {
                        mResponseReceived = true;
                        if (mNotificationReceived) {
                            mTaskCallback.onDone();
                        }
                    }
                    consumed = true;
                }

                break;
            }
            case AbstractBleDevice.MSG_ON_CHARACTERISTIC_CHANGED: {
                CharacteristicData data = (CharacteristicData) ((Attachments) msg.obj)
                        .get("attachment.gatt.characteristic.data");
                // The profile turns the raw data into a typed characteristic; only notification
                // wrappers are considered, and their inner content is what gets matched.
                Characteristic character = mDevice.getProfile().get(data);

                if (character instanceof NotificationCharacteristic) {
                    Characteristic notiContent = ((NotificationCharacteristic)character).getContent();

                    if (isRightNotification(notiContent)) {
                        mResult = notiContent;
                        mNotificationReceived = true;
                        if (mResponseReceived) {
                            mTaskCallback.onDone();
                        }
                        consumed = true;
                    }
                }

                break;
            }
        }

        return consumed;
    }

    /**
     * Matching is by the UUID of the written characteristic; subclasses can override this to
     * accept other notification content.
     */
    protected boolean isRightNotification(Characteristic notification) {
        return notification.getUuid().equals(mChar.getUuid());
    }
}
