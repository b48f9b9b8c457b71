/*
 * Reads the Hardware Revision characteristic of the Device Information service through
 * AbstractReadCharacteristicTask, reporting READ_HARDWARE_REVISION_FAIL on error.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.service.deviceformation.DeviceInformationService;
import com.zalrirel.android.ble.base.profile.service.deviceformation.HardwareRevisionCharacteristic;

public class ReadHardwareRevisionTask extends AbstractReadCharacteristicTask {
	private static final String TAG = null;
	
	public ReadHardwareRevisionTask() {
		super(
			DeviceInformationService.sUuid,
			HardwareRevisionCharacteristic.sUuid,
			TaskError.READ_HARDWARE_REVISION_FAIL
		);
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * Casts the stored read result, so call it after the task reports done, as DiscoverTask2 does.
	 */
	public HardwareRevisionCharacteristic getResult() {
		return (HardwareRevisionCharacteristic) mReadResult;
	}
	
}
