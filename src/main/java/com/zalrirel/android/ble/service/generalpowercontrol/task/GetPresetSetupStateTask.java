/*
 * Asks the general power control service which presets are set up. It takes the preset value
 * characteristic from the device profile and marks it for a setup-status query. It then hands the
 * characteristic to the inherited get-characteristic flow, which fills mResult, and getResult
 * reads that as raw state bytes.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetValueCharacteristic;

public class GetPresetSetupStateTask
    extends AbstractGetCharacteristicTask {

	@Override
	protected Characteristic getCharacteristic() {
		PresetValueCharacteristic c = (PresetValueCharacteristic) mDevice.getProfile()
				.getService(GeneralPowerControlService.sUuid).getCharacteristic(PresetValueCharacteristic.sUuid);
		c.setQueryPresetSetupStatusData();
		return c;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	private static final String TAG = "GetPresetSetupStateTask";

	@Override
	protected int getTaskError() {
		return TaskError.GET_PRESET_SETUP_STATE_FAIL;
	}

	public byte[] getResult() {
		return ((PresetValueCharacteristic) mResult).getPresetSetupStateValue();
	}

}
