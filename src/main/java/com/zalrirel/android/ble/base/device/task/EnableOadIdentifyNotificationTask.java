/*
 * Enables notifications on the OAD service's identify characteristic by giving those UUIDs to
 * AbstractNotificationTask, which reports ENABLE_OAD_IDENTIFY_NOTIFICATION_FAIL on error.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.service.oad.IdentifyCharacteristic;
import com.zalrirel.android.ble.base.profile.service.oad.OadService;

public class EnableOadIdentifyNotificationTask extends AbstractNotificationTask {
	private static final String TAG = "EnableOadIdentifyNotificationTask";
	
	public EnableOadIdentifyNotificationTask() {
		super(
			OadService.sUuid,
			IdentifyCharacteristic.sUuid,
			false,
			true,
			TaskError.ENABLE_OAD_IDENTIFY_NOTIFICATION_FAIL
		);
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
}
