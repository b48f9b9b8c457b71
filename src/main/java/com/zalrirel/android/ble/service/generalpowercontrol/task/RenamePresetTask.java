/*
 * Renames a preset by running a single WritePresetNameTask built from the preset's name index and
 * the new name in the NameChange from setData, which must come before execute. On success the
 * child's characteristic is kept in mResult before the outer callback hears done. A child error is
 * forwarded unchanged. getChange returns the change this task applied.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetNameCharacteristic;

public class RenamePresetTask
    extends AbstractCombinedTask {

	public void setData(AbstractPowerControlDevice.AbstractPreset.NameChange change) {
		mChange = change;
	}

	@Override
	public void execute() {
		executeTask(new WritePresetNameTask(((AbstractPowerControlDevice.AbstractPreset) mChange.mPreset)
				.getIndexOfName(), mChange.mName),
				STEP_WRITE_NAME);
	}

	@Override
	public void onDone() {
		mResult = ((WritePresetNameTask) mTask).getResult();
		mTaskCallback.onDone();
	}

	@Override
	public void onError(int errorCode) {
		mTaskCallback.onError(errorCode);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	private static final String TAG = "RenamePresetTask";

	private AbstractPowerControlDevice.AbstractPreset.NameChange mChange;
	private PresetNameCharacteristic mResult;

	private static final int STEP_WRITE_NAME = 0;

	public AbstractPowerControlDevice.AbstractPreset.NameChange getChange() {
		return mChange;
	}

	public PresetNameCharacteristic getResult() {
		return mResult;
	}

}
