/*
 * Reads the firmware identity over the OAD identify characteristic through a sequence of
 * sub-tasks. It enables notification, writes request 0x00, writes request 0x01 if no notification
 * has come yet, waits for the notification, then disables notification. Each message is first
 * checked for an identify-characteristic change, which is parsed into mFirmwareInfo, and is then
 * routed by mStep. Sub-task completions arrive in onDone, which moves to the next step, while any
 * sub-task error goes straight to the outer callback. getFirmwareInfo returns null until a
 * notification has been parsed.
 */
package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.base.profile.service.oad.IdentifyCharacteristic;
import com.zalrirel.android.util.Attachments;

public class CheckFirmwareTask extends AbstractCombinedTask {

    private static final String TAG = "CheckFirmwareTask";
    private static final int STEP_ENABLE_NOTIFICATION = 0;
    private static final int STEP_SEND_LOCATION_A_REQUEST = 1;
    private static final int STEP_SEND_LOCATION_B_REQUEST = 2;
    private static final int STEP_WAIT_FOR_NOTIFICATION = 3;
    private static final int STEP_DISABLE_NOTIFICATION = 4;

    private IdentifyCharacteristic.FirmwareInfo mFirmwareInfo;
    /**
     * Set by the first identify notification and never cleared, which lets later steps skip the
     * wait.
     */
    private boolean mHasNotification;

    @Override
    public void execute() {
        executeTask(new EnableOadIdentifyNotificationTask(), STEP_ENABLE_NOTIFICATION);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // A notification is recorded at any step, so one that arrives while a write sub-task runs
        // still counts.
        if (msg.what == AbstractBleDevice.MSG_ON_CHARACTERISTIC_CHANGED) {
            CharacteristicData data = (CharacteristicData)
                    ((Attachments) msg.obj).get("attachment.gatt.characteristic.data");
            Characteristic ch = mDevice.getProfile().get(data);
            if (ch instanceof IdentifyCharacteristic) {
                mHasNotification = true;
                mFirmwareInfo = ((IdentifyCharacteristic) ch).parseNotification();
            }
        }
        switch (mStep) {
            case STEP_ENABLE_NOTIFICATION:
            case STEP_SEND_LOCATION_A_REQUEST:
            case STEP_SEND_LOCATION_B_REQUEST:
            case STEP_DISABLE_NOTIFICATION:
                // 这些任务会收到message
                return mTask.consumeMessage(msg);
            case STEP_WAIT_FOR_NOTIFICATION:
                // This step has no sub-task, so the notification that ends it is consumed here,
                // and onDone then starts disabling notification.
                if (mHasNotification) {
                    onDone();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_ENABLE_NOTIFICATION:
                executeTask(new WriteOadIdentifyTask(new byte[]{0x00}),
                        STEP_SEND_LOCATION_A_REQUEST);
                break;
            case STEP_SEND_LOCATION_A_REQUEST:
                // If the notification arrived before request A completed, request B is skipped and
                // onDone recurses into the wait step, which moves straight to disabling.
                if (mHasNotification) {
                    mStep = STEP_WAIT_FOR_NOTIFICATION;
                    onDone();
                } else {
                    executeTask(new WriteOadIdentifyTask(new byte[]{0x01}),
                            STEP_SEND_LOCATION_B_REQUEST);
                }
                break;
            case STEP_SEND_LOCATION_B_REQUEST:
                if (mHasNotification) {
                    mStep = STEP_WAIT_FOR_NOTIFICATION;
                    onDone();
                } else {
                    // With no notification yet the task sits idle until consumeMessage sees one.
                    mStep = STEP_WAIT_FOR_NOTIFICATION;
                }
                break;
            case STEP_WAIT_FOR_NOTIFICATION:
                executeTask(new DisableOadIdentifyNotificationTask(),
                        STEP_DISABLE_NOTIFICATION);
                break;
            case STEP_DISABLE_NOTIFICATION:
                mTaskCallback.onDone();
                break;
        }

    }

    @Override
    public void onError(int taskError) {
        mTaskCallback.onError(taskError);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public IdentifyCharacteristic.FirmwareInfo getFirmwareInfo() {
        return mFirmwareInfo;
    }

}
