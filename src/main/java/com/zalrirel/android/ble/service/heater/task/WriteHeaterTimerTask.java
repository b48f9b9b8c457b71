/*
 * Writes the heater's countdown timer. The timer is given in seconds, and getCharacteristic
 * converts it to whole minutes before storing it in the countdown characteristic of the heater
 * service. A failed write reports WRITE_OFF_TIME_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.heater.profile.CountdownCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;

public class WriteHeaterTimerTask extends AbstractWriteCharacteristicTask {

    private static final String TAG = "WriteHeaterTimerTask";

    private final int mHeaterTimerSeconds;

    public WriteHeaterTimerTask(int heaterTimerSeconds) {
        mHeaterTimerSeconds = heaterTimerSeconds;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected Characteristic getCharacteristic() {
        CountdownCharacteristic characteristic = (CountdownCharacteristic)
                mDevice.getProfile().getService(HeaterService.sUuid).getCharacteristic(CountdownCharacteristic.sUuid);
        // Seconds are rounded up to whole minutes: 90 gives 1 + 1 = 2, 120 gives 2, 59 gives 1 and
        // 0 gives 0. A negative value rounds toward zero, so -90 gives -1 because -90 % 60 is -30.
        characteristic.setData(mHeaterTimerSeconds / 60 + (mHeaterTimerSeconds % 60 > 0 ? 1: 0));
        return characteristic;
    }

    @SuppressWarnings("unchecked")
    public CountdownCharacteristic getResult() {
        // Returns the inherited write result cast to CountdownCharacteristic.
        return (CountdownCharacteristic) mWriteResult;
    }

    @Override
    protected int getTaskError() {
        // WRITE_OFF_TIME_FAIL comes from the heater TaskError in this package, which needs no
        // import.
        return TaskError.WRITE_OFF_TIME_FAIL;
    }
}
