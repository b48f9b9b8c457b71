/*
 * Removes the Bluetooth bond with the device unless the stored authentication setting is true. It
 * finishes at once when Bluetooth is off, the device has no bond, or waiting is switched off.
 * Otherwise it waits until the bond state reaches BOND_NONE, a GATT failure arrives, Bluetooth
 * turns off or the device is destroyed.
 */
package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.ble.base.util.BluetoothUtils;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;

public class RemoveBondTask extends AbstractTask {
	private static final String TAG = "RemoveBondTask";
	
	/**
	 * Defaults to true: after removeBond, execute waits for a bond state message instead of
	 * finishing.
	 */
	private boolean mWait = true;
	
	public RemoveBondTask() {
		
	}
	
	public void setWaitForBondEvent(boolean wait) {
		mWait = wait;
	}
	
	@Override
	public void execute() {
		//skip remove bond if the device is authenticated
		Boolean authenticated = Settings.getAuthentication(mDevice.getContext());
		if (Boolean.TRUE.equals(authenticated)) {
			LogExt.d(TAG, "authenticated, no need to remove bond");
			mTaskCallback.onDone();
			return;
		}
		
		if (!BluetoothUtils.isBluetoothEnabled(mDevice.getContext())) {
			mTaskCallback.onDone();
		} else if (mDevice.getConnector().getBondState() == BluetoothDevice.BOND_NONE) {
			mTaskCallback.onDone();
		} else {
			mDevice.getConnector().removeBond();
			// Without waiting, done is reported right after the removal request, whatever its
			// outcome.
			if (!mWait) {
				mTaskCallback.onDone();
			}
		}
	}
	
	@Override
	public boolean consumeMessage(Message msg) {
		switch (msg.what) {
		// Device teardown ends the task as done, so the callback still fires.
		case AbstractBleDevice.MSG_DESTROY:
			mTaskCallback.onDone();
			break;
		case AbstractBleDevice.MSG_ON_BOND_STATE_CHANGE:
			Attachments attachment = (Attachments) msg.obj;
			int status = (Integer) attachment.get("attachment.gatt.status");
			int bondState = (Integer) attachment.get("attachment.gatt.state");
			// GATT_FAILURE fails the task and BOND_NONE completes it. Any other state is only
			// logged and the task keeps waiting, and the message is consumed in every case.
			if (status == BluetoothGatt.GATT_FAILURE) {
				mTaskCallback.onError(TaskError.REMOVE_BOND_FAIL);
			} else if (bondState == BluetoothDevice.BOND_NONE) {
				mTaskCallback.onDone();
			} else {
				LogExt.w(TAG, "why receive MSG_ON_BOND_STATE_CHANGE with status " + status + " and state " + bondState);
			}
			return true;
		case AbstractBleDevice.MSG_ON_BLE_STATE_CHANGED:
			boolean enabled = (Boolean) ((Attachments) msg.obj).get("attachment.ble.state");
			// Bluetooth turning off counts as done, like the disabled check in execute.
			if (!enabled) {
				mTaskCallback.onDone();
			}
			break;
		}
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
