/*
 * Renames a module by running a single WriteChannelNameTask with the module's name index and the
 * new name from the NameChange given to setData, which must come before execute. When the child
 * finishes, its written characteristic is kept in mResult and the outer callback is told the task
 * is done. A child error is passed straight up. getChange lets the caller see which change this
 * task carried.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelNameCharacteristic;

public class RenameModuleTask
    extends AbstractCombinedTask {

	public void setData(AbstractPowerControlDevice.AbstractModule.NameChange change) {
		mChange = change;
	}

	@Override
	public void execute() {
		WriteChannelNameTask task = new WriteChannelNameTask();
		task.setData(((AbstractPowerControlDevice.AbstractModule) mChange.mModule).getIndexOfName(), mChange.mName);
		executeTask(task, STEP_WRITE_CHANNEL_NAME);
	}

	@Override
	public void onDone() {
		mResult = ((WriteChannelNameTask) mTask).getResult();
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

	private static final String TAG = "RenameModuleTask";

	private AbstractPowerControlDevice.AbstractModule.NameChange mChange;
	private ChannelNameCharacteristic mResult;

	private static final int STEP_WRITE_CHANNEL_NAME = 0;

	public AbstractPowerControlDevice.AbstractModule.NameChange getChange() {
		return mChange;
	}

	public ChannelNameCharacteristic getResult() {
		return mResult;
	}

}
