/*
 * Reads which preset is in use. It sets the in-use query on the preset value characteristic and
 * returns the index from the reply, and a failure is reported as GET_PRESET_IN_USE_FAIL.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetValueCharacteristic;

/**
 * 获取正在使用的情景设定
 */
public class GetPresetInUseTask extends AbstractGetCharacteristicTask {

    private static final String TAG = "GetPresetInUseTask";

    @Override
    protected Characteristic getCharacteristic() {
        PresetValueCharacteristic characteristic =
            (PresetValueCharacteristic) mDevice.getProfile().getService(GeneralPowerControlService.sUuid)
                .getCharacteristic(PresetValueCharacteristic.sUuid);
        characteristic.setQueryPresetInUseData();
        return characteristic;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public int getResult() {
        // mResult must hold a finished reply. If it is still null, this call throws a
        // NullPointerException.
        return ((PresetValueCharacteristic) mResult).getIndex();
    }

    @Override
    protected int getTaskError() {
        return TaskError.GET_PRESET_IN_USE_FAIL;
    }
}
