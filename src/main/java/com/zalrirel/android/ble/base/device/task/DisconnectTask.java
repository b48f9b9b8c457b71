package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

import com.zalrirel.android.ble.base.util.BluetoothUtils;

public class DisconnectTask extends AbstractTask {

    private static final String TAG = "DisconnectTask";

    @Override
    public void execute() {
        // With Bluetooth off there is nothing to disconnect; close still releases the GATT client,
        // so that a later connect can open a new one.
        if (BluetoothUtils.isBluetoothEnabled(mDevice.getContext())) {
            mDevice.getConnector().disconnect();
        }
        // Close follows disconnect, and the task completes at once without waiting for a
        // disconnect event.
        mDevice.getConnector().close();
        mTaskCallback.onDone();
    }

    @Override
    public boolean consumeMessage(Message msg) {
        return false;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void cancel() {

    }

}
