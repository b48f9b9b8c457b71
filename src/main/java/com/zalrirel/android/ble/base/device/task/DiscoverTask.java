/*
 * Starts GATT service discovery and finishes on the services-discovered message. It reports
 * DISCOVER_SERVICES_ERROR for any non-success status and calls onDone otherwise.
 */
package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.util.Attachments;

public class DiscoverTask extends AbstractTask {

    private static final String TAG = "DiscoverTask";

    @Override
    public void execute() {
        mDevice.getConnector().discoverServices();
    }

    @Override
    public boolean consumeMessage(Message msg) {
        if (msg.what != AbstractBleDevice.MSG_ON_SERVICES_DISCOVERED) {
            return false;
        }

        int errorCode = (int) ((Attachments) msg.obj).get("attachment.gatt.status");
        if (errorCode != BluetoothGatt.GATT_SUCCESS) {
            mTaskCallback.onError(TaskError.DISCOVER_SERVICES_ERROR);
        } else {
            mTaskCallback.onDone();
        }

        // Every services-discovered message is consumed while this task runs, since any result
        // ends it.
        return true;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void cancel() {

    }

}
