/*
 * Reads a list of timers in order, running one GetTimerValueTask per index and collecting each
 * result's index and timer value into mResult. execute starts the next child and advances
 * mCurrentIndex before it runs. onDone records the result and either calls execute again or
 * finishes. An empty list completes at once, and the first child error ends the task with that
 * code.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

import java.util.ArrayList;
import java.util.List;

public class GetTimerValuesTask
    extends AbstractCombinedTask {

	public void setData(List<Integer> timer) {
		mIndexList.addAll(timer);
	}

	@Override
	public void execute() {
		if (mIndexList.size() == 0) {
			mTaskCallback.onDone();
		} else {
			GetTimerValueTask task = new GetTimerValueTask(mIndexList.get(mCurrentIndex++));
			executeTask(task, STEP_GET_TIMER_VALUE);
		}
	}

	@Override
	public void onDone() {
		mResult.put(((GetTimerValueTask) mTask).getResult().getIndex(),
				((GetTimerValueTask) mTask).getResult().getTimerValue());
		if (mCurrentIndex < mIndexList.size()) {
			execute();
		} else {
			mTaskCallback.onDone();
		}
	}

	@Override
	public void onError(int errorCode) {
		mTaskCallback.onError(errorCode);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	private static final String TAG = "GetTimerValuesTask";
	private static final int STEP_GET_TIMER_VALUE = 0;

	private int mCurrentIndex;
	private List<Integer> mIndexList = new ArrayList<Integer>();

	public SparseArray<byte[]> getResult() {
		return mResult;
	}

	private SparseArray<byte[]> mResult = new SparseArray<byte[]>();

}
