/*
 * Reads the Firmware Revision characteristic of the Device Information service through
 * AbstractReadCharacteristicTask, reporting READ_FIRMWARE_REVISION_FAIL on error.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.service.deviceformation.DeviceInformationService;
import com.zalrirel.android.ble.base.profile.service.deviceformation.FirmwareRevisionCharacteristic;

public class ReadFirmwareRevisionTask extends AbstractReadCharacteristicTask {
	private static final String TAG = null;
	
	public ReadFirmwareRevisionTask() {
		super(
			DeviceInformationService.sUuid,
			FirmwareRevisionCharacteristic.sUuid,
			TaskError.READ_FIRMWARE_REVISION_FAIL
		);
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * Casts the stored read result, so call it after the task reports done, as DiscoverTask2 does.
	 */
	public FirmwareRevisionCharacteristic getResult() {
		return (FirmwareRevisionCharacteristic) mReadResult;
	}
	
}
