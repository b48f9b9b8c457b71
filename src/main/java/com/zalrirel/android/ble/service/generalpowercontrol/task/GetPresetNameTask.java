/*
 * Reads the name of one preset. getCharacteristic puts the requested index into the preset name
 * characteristic as query data. isRightNotification accepts a reply only when it is a preset name
 * characteristic with the same index. getResult casts the inherited mResult to
 * PresetNameCharacteristic, and a failure is reported as GET_PRESET_NAME_FAIL.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetNameCharacteristic;
import com.zalrirel.android.util.LogExt;

/**
 * 获取每个情景的名字
 */
public class GetPresetNameTask extends AbstractGetCharacteristicTask {
    private static final String TAG = "GetPresetNameTask";
    private int mIndex;

    public GetPresetNameTask(int index) {
        setData(index);
    }

    public void setData(int index) {
        mIndex = index;
    }

    @Override
    protected Characteristic getCharacteristic() {
        PresetNameCharacteristic characteristic =
            (PresetNameCharacteristic) mDevice.getProfile().getService(GeneralPowerControlService.sUuid)
                .getCharacteristic(PresetNameCharacteristic.sUuid);
        // Because of the byte cast, the preset index must fit in one byte to be sent unchanged.
        characteristic.setQueryData((byte) mIndex);
        return characteristic;
    }

    @Override
    protected boolean isRightNotification(Characteristic characteristic) {
        if (characteristic instanceof PresetNameCharacteristic) {
            int index = ((PresetNameCharacteristic) characteristic).getIndex();
            // A reply for a different preset index is logged and ignored, so the wrong name is
            // never returned.
            if (index != mIndex) {
                LogExt.w(TAG, "expected index is " + mIndex + ", but received index is " + index);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public PresetNameCharacteristic getResult() {
        return (PresetNameCharacteristic) mResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.GET_PRESET_NAME_FAIL;
    }
}
