/*
 * Reads the name of one channel. getCharacteristic puts the requested index into the channel name
 * characteristic as query data. isRightNotification accepts a reply only when it is a channel name
 * characteristic carrying that same index. getResult casts the inherited mResult back to the
 * channel name type, and a failure is reported as GET_CHANNEL_NAME_FAIL.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelNameCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.util.LogExt;

public class GetChannelNameTask extends AbstractGetCharacteristicTask {
    private static final String TAG = "GetChannelNameTask";
    private int mIndex;

    public GetChannelNameTask(int index) {
        setData(index);
    }

    public void setData(int index) {
        mIndex = index;
    }

    @Override
    protected Characteristic getCharacteristic() {
        ChannelNameCharacteristic characteristic =
            (ChannelNameCharacteristic) mDevice.getProfile().getService(GeneralPowerControlService.sUuid)
                .getCharacteristic(ChannelNameCharacteristic.sUuid);
        // The index is cast to a byte, so it must fit in one byte to be sent unchanged.
        characteristic.setQueryData((byte) mIndex);
        return characteristic;
    }

    @Override
    protected boolean isRightNotification(Characteristic characteristic) {
        if (characteristic instanceof ChannelNameCharacteristic) {
            int index = ((ChannelNameCharacteristic) characteristic).getIndex();
            // A reply for another channel index is logged and rejected, so it cannot become this
            // task's result.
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

    public ChannelNameCharacteristic getResult() {
        return (ChannelNameCharacteristic) mResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.GET_CHANNEL_NAME_FAIL;
    }
}
