/*
 * Turns requests posted to a connected device's handler into queued tasks and decides how the
 * handler reacts when a task fails. consumeMessage lets the base handler look at each message
 * first, then maps password change, rename, signal-strength refresh and engineer-mode close
 * messages to new tasks. onError reports the failure and then either moves on to the next normal
 * task or ends the predefined phase with an error.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractTaskHandler;
import com.zalrirel.android.ble.base.device.task.ReadRssiTask;
import com.zalrirel.android.ble.base.device.task.TaskHandler;
import com.zalrirel.android.util.Attachments;

public abstract class AbstractConnectedTaskHandler extends AbstractTaskHandler {

    public AbstractConnectedTaskHandler(BleDevice device) {
        super(device);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // Messages the base handler already accepts never reach the cases below, so a subclass
        // cannot reroute them here.
        if (super.consumeMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            case AbstractPasswordBleDevice.MSG_CHANGE_PASSWORD: {
                // The sender must attach both passwords under these exact keys; the rename case
                // reads a different key.
                String password = (String) ((Attachments) msg.obj).get("attachment.password");
                String newPassword = (String) ((Attachments) msg.obj).get("attachment.password.new");
                addTask(new ChangePasswordTask(password, newPassword));
                return true;
            }
            case AbstractPasswordBleDevice.MSG_SET_NAME: {
                String name = (String) ((Attachments) msg.obj).get("attachments.key.string");
                addTask(new WriteNameTask(name));
                return true;
            }
            case AbstractBleDevice.MSG_REFRESH_RSSI: {
                addTask(new ReadRssiTask());
                return true;
            }
            case AbstractPasswordBleDevice.MSG_CLOSE_ENGINEER_MODE: {
                addTask(new CloseEngineerModeIfNeedTask());
                return true;
            }
        }

        // Unknown messages return false so that a caller or a subclass can still handle them.
        return false;
    }

    @Override
    public void onError(int error) {
        mTaskHandlerListener.handleTaskOnError(this, mTask, error);
        // Once the predefined tasks are over, a failure only drops the current task and the queue
        // keeps running; before then, a failure ends the predefined phase.
        if (mPredefinedTasksOver) {
            mTask = null;
            executeNormalTaskIfNeed();
        } else {
            mTaskHandlerListener.onPredefinedTasksOver(TaskHandler.Listener.Result.ERROR);
        }
    }
}
