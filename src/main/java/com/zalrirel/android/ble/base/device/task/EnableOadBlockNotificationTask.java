/*
 * Enables notifications on the OAD service's block characteristic by giving those UUIDs to
 * AbstractNotificationTask, which reports ENABLE_OAD_BLOCK_NOTIFICATION_FAIL on error.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.service.oad.BlockCharacteristic;
import com.zalrirel.android.ble.base.profile.service.oad.OadService;

public class EnableOadBlockNotificationTask extends AbstractNotificationTask {
	private static final String TAG = "EnableOadBlockNotificationTask";
	
	public EnableOadBlockNotificationTask() {
		super(
			OadService.sUuid,
			BlockCharacteristic.sUuid,
			false,
			true,
			TaskError.ENABLE_OAD_BLOCK_NOTIFICATION_FAIL
		);
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
}
