/*
 * Writes a power level to the heater's power characteristic. getCharacteristic sets the value
 * given at construction for the inherited write, and failures report WRITE_POWER_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;
import com.zalrirel.android.ble.service.heater.profile.PowerCharacteristic;

public class WritePowerTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = "WritePowerTask";

    private final int mPower;

    public WritePowerTask(int power) {
        mPower = power;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @SuppressWarnings("unchecked")
    public PowerCharacteristic getResult() {
        // Returns the inherited write result cast to PowerCharacteristic.
        return (PowerCharacteristic) mWriteResult;
    }

    @Override
    protected Characteristic getCharacteristic() {
        PowerCharacteristic characteristic = (PowerCharacteristic)
                mDevice.getProfile().getService(HeaterService.sUuid).getCharacteristic(PowerCharacteristic.sUuid);
        // The power value is passed on as given; this task does not check its range.
        characteristic.setPower(mPower);
        return characteristic;
    }

    @Override
    protected int getTaskError() {
        // WRITE_POWER_FAIL comes from the heater TaskError in this package.
        return TaskError.WRITE_POWER_FAIL;
    }
}
