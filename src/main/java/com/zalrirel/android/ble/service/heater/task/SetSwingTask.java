/*
 * Writes the swing on or off state to the heater: getCharacteristic loads the swing characteristic
 * from the device's heater service, sets the requested state and returns it for the inherited
 * write logic, and failures report SET_SWING_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;
import com.zalrirel.android.ble.service.heater.profile.SwingCharacteristic;

public class SetSwingTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = "SetSwingTask";

    private final boolean mOn;

    public SetSwingTask(boolean on) {
        mOn = on;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        // The cast assumes the profile holds a SwingCharacteristic under SwingCharacteristic.sUuid
        // in the heater service.
        SwingCharacteristic characteristic = (SwingCharacteristic)
                mDevice.getProfile().getService(HeaterService.sUuid).getCharacteristic(SwingCharacteristic.sUuid);
        characteristic.setSwingState(mOn);
        return characteristic;
    }

    @SuppressWarnings("unchecked")
    public SwingCharacteristic getResult() {
        // Returns the inherited write result cast to SwingCharacteristic.
        return (SwingCharacteristic) mWriteResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.SET_SWING_FAIL;
    }
}
