/*
 * Makes sure the device is bonded. execute finishes at once if a bond already exists; otherwise it
 * starts bonding and waits for bond-state messages.
 */
package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.util.Attachments;

public class CreateBondTask extends AbstractTask {

    private static final String TAG = "CreateBondTask";

    @Override
    public void execute() {
        if (mDevice.getConnector().getBondState() == BluetoothDevice.BOND_BONDED) {
            mTaskCallback.onDone();
        } else {
            mDevice.getConnector().createBond();
        }
    }

    @Override
    public boolean consumeMessage(Message msg) {
        if (msg.what != AbstractBleDevice.MSG_ON_BOND_STATE_CHANGE) {
            return false;
        }

        Attachments extras = (Attachments) msg.obj;
        int errorCode = (int) extras.get("attachment.gatt.status");
        int newState = (int) extras.get("attachment.gatt.state");
        // Only GATT_FAILURE counts as a failed request; any other status falls through to the
        // state checks.
        if (errorCode == BluetoothGatt.GATT_FAILURE) {
            mTaskCallback.onError(TaskError.CREATE_BOND_REQUEST_FAIL);
        } else if (newState == BluetoothDevice.BOND_BONDED) {
            mTaskCallback.onDone();
        } else if (newState == BluetoothDevice.BOND_NONE) {
            mTaskCallback.onError(TaskError.CREATE_BOND_FAIL);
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
