/*
 * Opens the GATT connection and finishes on the first connection-state message. A non-success
 * status or a disconnected state reports CONNECT_FAIL, and a connected state calls onDone.
 */
package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.util.Attachments;

public class ConnectTask extends AbstractTask {

    private static final String TAG = "ConnectTask";

    @Override
    public void execute() {
        mDevice.getConnector().connect();
    }

    @Override
    public boolean consumeMessage(Message msg) {
        if (msg.what != AbstractBleDevice.MSG_ON_CONNECTION_STATE_CHANGE) {
            return false;
        }
        int status = (int) ((Attachments) msg.obj).get("attachment.gatt.status");
        int newState = (int) ((Attachments) msg.obj).get("attachment.gatt.state");

        // Status is checked first, so a failing status reports an error even when the new state is
        // connected.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mTaskCallback.onError(TaskError.CONNECT_FAIL);
        } else if (newState == BluetoothGatt.STATE_CONNECTED) {
            mTaskCallback.onDone();
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            mTaskCallback.onError(TaskError.CONNECT_FAIL);
        }
        // Every connection-state message is consumed; a state that is neither connected nor
        // disconnected leaves the task waiting.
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
