/*
 * Reads the basic information characteristic of the general power control service through the
 * inherited read-characteristic flow, which reports READ_BASIC_INFORMATION_FAIL on failure;
 * getResult casts the stored read result to BasicInformationCharacteristic.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractReadCharacteristicTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.BasicInformationCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;

public class ReadBasicInformationTask
    extends AbstractReadCharacteristicTask {

	public ReadBasicInformationTask() {
		super(GeneralPowerControlService.sUuid, BasicInformationCharacteristic.sUuid, TaskError.READ_BASIC_INFORMATION_FAIL);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	public BasicInformationCharacteristic getResult() {
		return (BasicInformationCharacteristic) mReadResult;
	}

	private static final String TAG = "ReadBasicInformationTask";

}
