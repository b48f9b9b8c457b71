/*
 * Reads the values of one group. getCharacteristic writes the requested index into the group value
 * characteristic as query data. isRightNotification accepts only a group value characteristic
 * whose index matches. getResult casts the inherited mResult to GroupValueCharacteristic, and a
 * failure is reported as GET_GROUP_VALUE_FAIL.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GroupValueCharacteristic;
import com.zalrirel.android.util.LogExt;

/**
 * 获取组命令里的数值和开启状态
 */
public class GetGroupValueTask extends AbstractGetCharacteristicTask {
    private static final String TAG = "GetGroupValueTask";
    private int mIndex;

    public GetGroupValueTask(int index) {
        setData(index);
    }

    public void setData(int index) {
        mIndex = index;
    }

    @Override
    protected Characteristic getCharacteristic() {
        GroupValueCharacteristic characteristic =
            (GroupValueCharacteristic) mDevice.getProfile().getService(GeneralPowerControlService.sUuid)
                .getCharacteristic(GroupValueCharacteristic.sUuid);
        // The index is cast to a byte, so only a value that fits in one byte is sent unchanged.
        characteristic.setQueryData((byte) mIndex);
        return characteristic;
    }

    @Override
    protected boolean isRightNotification(Characteristic characteristic) {
        if (characteristic instanceof GroupValueCharacteristic) {
            int index = ((GroupValueCharacteristic) characteristic).getIndex();
            // A reply for another group index is logged and rejected, so the task keeps waiting
            // for the index it asked for.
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

    public GroupValueCharacteristic getResult() {
        return (GroupValueCharacteristic) mResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.GET_GROUP_VALUE_FAIL;
    }

}
