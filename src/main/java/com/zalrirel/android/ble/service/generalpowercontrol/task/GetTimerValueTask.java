/*
 * Fetches one timer's value. The index passed to the constructor or setData is written as a
 * one-byte query to the timer characteristic. The inherited get-characteristic flow then fills
 * mResult, which getResult returns as a TimerCharacteristic and which fails with GET_TIMER_FAIL.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.TimerCharacteristic;

public class GetTimerValueTask
    extends AbstractGetCharacteristicTask {

	public GetTimerValueTask(int index) {
		setData(index);
	}

	public void setData(int index) {
		mIndex = index;
	}

	@Override
	protected Characteristic getCharacteristic() {
		TimerCharacteristic c = (TimerCharacteristic) mDevice.getProfile()
				.getService(GeneralPowerControlService.sUuid).getCharacteristic(TimerCharacteristic.sUuid);
		// The cast keeps only the low eight bits of the index.
		c.setQueryData((byte) mIndex);
		return c;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	private static final String TAG = "GetTimerValueTask";
	private int mIndex;

	@Override
	protected int getTaskError() {
		return TaskError.GET_TIMER_FAIL;
	}

	public TimerCharacteristic getResult() {
		return (TimerCharacteristic) mResult;
	}

}
