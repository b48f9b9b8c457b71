package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

import com.zalrirel.android.ble.base.util.BluetoothUtils;

public class DisconnectTask extends AbstractTask {

    private static final String TAG = "DisconnectTask";

    @Override
    public void execute() {
        // With Bluetooth off, onDone fires here and again at the end, since execution does not
        // return.
        if (!BluetoothUtils.isBluetoothEnabled(mDevice.getContext())) {
            mTaskCallback.onDone();
        }
        // Close follows disconnect, and the task completes at once without waiting for a
        // disconnect event.
        mDevice.getConnector().disconnect();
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
