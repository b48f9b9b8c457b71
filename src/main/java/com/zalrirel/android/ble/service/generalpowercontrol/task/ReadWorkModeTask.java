/*
 * Reads the work mode characteristic of the general power control service through the inherited
 * read-characteristic flow, which reports READ_WORK_MODE_FAIL on failure; getResult casts the
 * stored read result to WorkModeCharacteristic.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.WorkModeCharacteristic;

public class ReadWorkModeTask
    extends AbstractReadCharacteristicTask {

	public ReadWorkModeTask() {
		super(GeneralPowerControlService.sUuid, WorkModeCharacteristic.sUuid, TaskError.READ_WORK_MODE_FAIL);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	public WorkModeCharacteristic getResult() {
		return (WorkModeCharacteristic) mReadResult;
	}

	private static final String TAG = "ReadWorkModeTask";

}
