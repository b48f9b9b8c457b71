/*
 * Requests a connection priority through the connector and finishes at once: done if the connector
 * accepts, REQUEST_CONNECTION_PRIORITY_FAIL if not. It handles no messages and has nothing to
 * cancel.
 */
package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

public class RequestConnectionPriorityTask extends AbstractTask {
	private static final String TAG = "RequestConnectionPriorityTask";
	
	private int mConnectionPriority;
	
	public RequestConnectionPriorityTask(int connectionPriority) {
		setConnectionPriority(connectionPriority);
	}
	
	public int getConnectionPriority() {
		return mConnectionPriority;
	}
	
	public void setConnectionPriority(int connectionPriority) {
		mConnectionPriority = connectionPriority;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	public void execute() {
		// The outcome rests only on the connector's boolean return, and no later callback is
		// awaited.
		if (mDevice.getConnector().requestConnectionPriority(getConnectionPriority())) {
			mTaskCallback.onDone();
		} else {
			mTaskCallback.onError(TaskError.REQUEST_CONNECTION_PRIORITY_FAIL);
		}
	}

	@Override
	public void cancel() {
		
	}

	@Override
	public boolean consumeMessage(Message msg) {
		return false;
	}
	
}
