/*
 * Writes three connection parameters to the request characteristic of the connection control
 * service: the minimum and maximum connection interval and the supervision timeout. The values
 * wait in fields until getCharacteristic looks the characteristic up and loads them into it.
 * getTaskError supplies WRITE_CONNECTION_CONTROL_REQUEST_FAIL as the failure code.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.service.connectioncontrol.ConnectionControlService;
import com.zalrirel.android.ble.base.profile.service.connectioncontrol.RequestCharacteristic;

public class WriteConnectionControlRequestTask extends AbstractWriteCharacteristicTask {
    private static final String TAG = "WriteConnectionControlRequestTask";
    private short mMinConnectionInterval;
    private short mMaxConnectionInterval;
    private short mSuperVisionTimeout;

    WriteConnectionControlRequestTask(short minConnInterval, short maxConnInterval, short superVisionTimeout) {
        setData(minConnInterval, maxConnInterval, superVisionTimeout);
    }

    /**
     * This only stores the values, which reach a characteristic when getCharacteristic next runs.
     * A later call does not change a characteristic that was already returned.
     */
    public void setData(short minConnInterval, short maxConnInterval, short superVisionTimeout) {
        mMinConnectionInterval = minConnInterval;
        mMaxConnectionInterval = maxConnInterval;
        mSuperVisionTimeout = superVisionTimeout;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * To get the {@link Characteristic} which carries the connection parameters.
     * @return Characteristic
     */
    @Override
    protected Characteristic getCharacteristic() {
        // A profile without ConnectionControlService gets null from getService, and this chained
        // call then throws.
        RequestCharacteristic characteristic = (RequestCharacteristic) mDevice.getProfile().getService(ConnectionControlService.sUuid).getCharacteristic(RequestCharacteristic.sUuid);
        characteristic.setConnectionParameters(mMinConnectionInterval, mMaxConnectionInterval, mSuperVisionTimeout);
        return characteristic;
    }

    @Override
    protected int getTaskError() {
        return TaskError.WRITE_CONNECTION_CONTROL_REQUEST_FAIL;
    }
}
