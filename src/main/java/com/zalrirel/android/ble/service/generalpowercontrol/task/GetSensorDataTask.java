/*
 * Requests a range of sensor records by writing the start and end indexes to the sensor
 * characteristic. The inherited get-characteristic flow sends the write and checks each candidate
 * notification with isRightNotification. Only a SensorCharacteristic that echoes the same range is
 * accepted, and it is stored in mResult for getResult.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.SensorCharacteristic;
import com.zalrirel.android.util.LogExt;

public class GetSensorDataTask
    extends AbstractGetCharacteristicTask {

	public void setData(int startIndex, int endIndex) {
		mStartIndex = startIndex;
		mEndIndex = endIndex;
	}

	@Override
	public void execute() {
		// A start index of -1 means setData was never called, so the task completes without
		// touching the device and executed reports false.
		if (mStartIndex == -1) {
			mTaskCallback.onDone();
		} else {
			super.execute();
		}
	}

	@Override
	protected Characteristic getCharacteristic() {
		SensorCharacteristic c = (SensorCharacteristic) mDevice.getProfile()
				.getService(GeneralPowerControlService.sUuid).getCharacteristic(SensorCharacteristic.sUuid);
		// Each index is cast to one byte, so only its low eight bits are sent.
		c.setValue(new byte[] { (byte) mStartIndex, (byte) mEndIndex });
		return c;
	}

	@Override
	protected boolean isRightNotification(Characteristic rawCharacteristic) {
		if (rawCharacteristic instanceof SensorCharacteristic) {
			SensorCharacteristic c = (SensorCharacteristic) rawCharacteristic;
			int startIndex = c.getStartIndex();
			int endIndex = c.getEndIndex();
			if (startIndex == mStartIndex && endIndex == mEndIndex) {
				return true;
			} else {
				LogExt.w(TAG, "expected start index is " + mStartIndex + ", end index is " + mEndIndex +
						", but received start index is " + startIndex + ", end index is " + endIndex);
				return false;
			}
		}
		return false;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected int getTaskError() {
		return TaskError.GET_SENSOR_DATA_FAIL;
	}

	public boolean executed() {
		return mStartIndex != -1;
	}

	public SensorCharacteristic getResult() {
		return (SensorCharacteristic) mResult;
	}

	private int mStartIndex = -1;
	private int mEndIndex = -1;
	private static final String TAG = "GetSensorDataTask";

}
