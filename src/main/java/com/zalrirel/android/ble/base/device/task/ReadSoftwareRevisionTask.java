/*
 * Reads the Software Revision characteristic of the Device Information service through
 * AbstractReadCharacteristicTask, reporting READ_SOFTWARE_REVISION_FAIL on error.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.service.deviceformation.DeviceInformationService;
import com.zalrirel.android.ble.base.profile.service.deviceformation.SoftwareRevisionCharacteristic;

public class ReadSoftwareRevisionTask extends AbstractReadCharacteristicTask {
	private static final String TAG = null;
	
	public ReadSoftwareRevisionTask() {
		super(
			DeviceInformationService.sUuid,
			SoftwareRevisionCharacteristic.sUuid,
			TaskError.READ_SOFTWARE_REVISION_FAIL
		);
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * Casts the stored read result, so call it after the task reports done, as DiscoverTask2 does.
	 */
	public SoftwareRevisionCharacteristic getResult() {
		return (SoftwareRevisionCharacteristic) mReadResult;
	}
	
}
