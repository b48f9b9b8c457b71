/*
 * Requests a GATT MTU and waits for MSG_ON_MTU_CHANGED, first arming a 3-second timeout message on
 * the device handler. A rejected request, a timeout or a failed status reports REQUEST_MTU_FAIL.
 * On success the negotiated MTU replaces the requested one.
 */
package com.zalrirel.android.ble.base.device.task;

import android.bluetooth.BluetoothGatt;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.util.Attachments;

public class RequestMtuTask extends AbstractTask {
	private static final String TAG = "RequestMtuTask";
	
	private int mMtu;
	
	public RequestMtuTask(int mtu) {
		setMtu(mtu);
	}
	
	public int getMtu() {
		return mMtu;
	}
	
	public void setMtu(int mtu) {
		mMtu = mtu;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	public void execute() {
		// 1021 is the request timeout message
		mDevice.getHandler().sendEmptyMessageDelayed(
			AbstractBleDevice.MSG_ON_REQUEST_MTU_TIMEOUT,
			3000L
		);
		// Armed before the request, so a quick reply still finds a timeout to remove; on rejection
		// it is removed here before failing.
		if (!mDevice.getConnector().requestMtu(getMtu())) {
			mDevice.getHandler().removeMessages(AbstractBleDevice.MSG_ON_REQUEST_MTU_TIMEOUT);
			mTaskCallback.onError(TaskError.REQUEST_MTU_FAIL);
		}
	}

	@Override
	public void cancel() {
		
	}

	@Override
	public boolean consumeMessage(Message msg) {
		switch (msg.what) {
		case AbstractBleDevice.MSG_ON_REQUEST_MTU_TIMEOUT:
			mTaskCallback.onError(TaskError.REQUEST_MTU_FAIL);
			return true;
		case AbstractBleDevice.MSG_ON_MTU_CHANGED:
			Attachments attachments = (Attachments) msg.obj;
			int status = (Integer) attachments.get("attachment.gatt.status");
			int mtu = (Integer) attachments.get("attachment.gatt.mtu");
			// Removed before checking status, so the timeout cannot fire a second callback after
			// this result.
			mDevice.getHandler().removeMessages(AbstractBleDevice.MSG_ON_REQUEST_MTU_TIMEOUT);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// For example, a request for 512 that the peer settles at 247 leaves getMtu
				// returning 247.
				setMtu(mtu);
				mTaskCallback.onDone();
			} else {
				mTaskCallback.onError(TaskError.REQUEST_MTU_FAIL);
			}
			return true;
		}
		
		return false;
	}
	
}
