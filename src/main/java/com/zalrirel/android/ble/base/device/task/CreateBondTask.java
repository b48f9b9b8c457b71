package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothDevice;
import android.os.Message;

import com.zalrirel.android.util.Attachments;

public class CreateBondTask extends AbstractTask {

    private static final String TAG = "CreateBondTask";

    @Override
    public void execute() {
        // An already bonded device completes at once without a bond request.
        if (mDevice.getConnector().getBondState() == BluetoothDevice.BOND_BONDED) {
            mTaskCallback.onDone();
        } else {
            mDevice.getConnector().createBond();
        }
    }

    @Override
    public boolean consumeMessage(Message msg) {
        if (msg.what != 1007) {
            return false;
        }

        Attachments extras = (Attachments) msg.obj;
        int errorCode = (int) extras.get("attachment.gatt.status");
        int newState = (int) extras.get("attachment.gatt.state");
        // Status 257 is checked before the bond state and reported as its own error.
        if (errorCode == 257) {
            mTaskCallback.onError(100017);
        } else if (newState == BluetoothDevice.BOND_BONDED) {
            mTaskCallback.onDone();
        } else if (newState == BluetoothDevice.BOND_NONE) {
            mTaskCallback.onError(100003);
        }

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
