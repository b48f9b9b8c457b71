/*
 * Reads several presets one after another, running a GetPresetValueTask for each index given to
 * setData, all with the same value length. execute starts the next child and advances
 * mCurrentIndex. onDone stores the child's index and preset value in mResult and calls execute
 * again until the list is used up. An empty list finishes at once, and any child error ends the
 * whole task with that error code.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

import java.util.ArrayList;
import java.util.List;

public class GetPresetValuesTask
    extends AbstractCombinedTask {

	public void setData(List<Integer> preset, int dataLengthOfPreset) {
		mIndexList.addAll(preset);
		mPresetValueLength = dataLengthOfPreset;
	}

	@Override
	public void execute() {
		if (mIndexList.size() == 0) {
			mTaskCallback.onDone();
		} else {
			GetPresetValueTask task = new GetPresetValueTask();
			task.setData(mIndexList.get(mCurrentIndex++), mPresetValueLength);
			executeTask(task, STEP_READ_PRESET);
		}
	}

	@Override
	public void onDone() {
		mResult.put(((GetPresetValueTask) mTask).getResult().getIndex(),
				((GetPresetValueTask) mTask).getResult().getPresetValue());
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

	private List<Integer> mIndexList = new ArrayList<Integer>();
	private int mPresetValueLength;
	private int mCurrentIndex;

	private static final String TAG = "GetAllPresetValuesTask";
	private static final int STEP_READ_PRESET = 0;

	public SparseArray<byte[]> getResult() {
		return mResult;
	}

	private SparseArray<byte[]> mResult = new SparseArray<byte[]>();

}
