/*
 * Pairs the raw preset setup state bytes with the preset in use; both fields are final and set
 * only by the constructor.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

public class PresetConfiguration {
	public PresetConfiguration(byte[] presetSetupState, int presetInUse) {
		mPresetSetupState = presetSetupState;
		mPresetInUse = presetInUse;
	}

	public final byte[] mPresetSetupState;
	public final int mPresetInUse;

}
