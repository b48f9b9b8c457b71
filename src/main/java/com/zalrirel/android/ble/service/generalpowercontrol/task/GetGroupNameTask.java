/*
 * Reads the name of one group. getCharacteristic loads the group name characteristic with the
 * requested index as query data. isRightNotification takes a reply only if it is a group name
 * characteristic for that same index. getResult casts the inherited mResult to the group name
 * type, and a failure is reported as GET_GROUP_NAME_FAIL.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GroupNameCharacteristic;
import com.zalrirel.android.util.LogExt;

public class GetGroupNameTask extends AbstractGetCharacteristicTask {
    private static final String TAG = "GetGroupNameTask";
    private int mIndex;

    public GetGroupNameTask(int index) {
        setData(index);
    }

    public void setData(int index) {
        mIndex = index;
    }

    @Override
    protected Characteristic getCharacteristic() {
        GroupNameCharacteristic characteristic =
            (GroupNameCharacteristic) mDevice.getProfile().getService(GeneralPowerControlService.sUuid)
                .getCharacteristic(GroupNameCharacteristic.sUuid);
        // The cast to byte means the index must fit in one byte to reach the device unchanged.
        characteristic.setQueryData((byte) mIndex);
        return characteristic;
    }

    @Override
    protected boolean isRightNotification(Characteristic characteristic) {
        if (characteristic instanceof GroupNameCharacteristic) {
            int index = ((GroupNameCharacteristic) characteristic).getIndex();
            // A reply naming a different group index is logged and refused, so it is not taken as
            // this task's result.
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

    public GroupNameCharacteristic getResult() {
        return (GroupNameCharacteristic) mResult;
    }

    @Override
    protected int getTaskError() {
        return TaskError.GET_GROUP_NAME_FAIL;
    }
}
