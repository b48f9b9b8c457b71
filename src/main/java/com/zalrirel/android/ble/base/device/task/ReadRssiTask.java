/*
 * Asks the connector to read the remote RSSI, then ends on the device's MSG_ON_REMOTE_RSSI_READ
 * message. GATT_SUCCESS stores the value for getResult, and any other status reports
 * READ_RSSI_FAIL.
 */
package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.util.Attachments;

public class ReadRssiTask extends AbstractTask {
	private static final String TAG = "ReadRssiTask";
	
	/**
	 * Stays 0 until a successful read.
	 */
	private int mRssi;
	
	@Override
	public void execute() {
		mDevice.getConnector().readRemoteRssi();
	}

	@Override
	public boolean consumeMessage(Message msg) {
		switch (msg.what) {
		case AbstractBleDevice.MSG_ON_REMOTE_RSSI_READ:
			Attachments attachments = (Attachments) msg.obj;
			int status = (Integer) attachments.get("attachment.gatt.status");
			int rssi = (Integer) attachments.get("attachment.gatt.rssi");
			// The signal value is kept only when the status is GATT_SUCCESS.
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mTaskCallback.onError(TaskError.READ_RSSI_FAIL);
			} else {
				mRssi = rssi;
				mTaskCallback.onDone();
			}
			break;
		}
		
		// Returns false for every message, including the RSSI result it has handled.
		return false;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	public int getResult() {
		return mRssi;
	}
	
	@Override
	public void cancel() {
		
	}

}
