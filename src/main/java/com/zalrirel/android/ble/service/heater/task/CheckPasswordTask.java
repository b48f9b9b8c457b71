/*
 * Checks which passwords the device holds and picks the follow-up task. After a 2-second pause it
 * reads the admin password, then the super password, each as a sub-task; a 6-second timer guards
 * the admin read. A present super password leads to VerifyPasswordTask, told whether an admin
 * password exists; otherwise CreatePasswordTask follows. Any sub-task error becomes
 * CHECK_PASSWORD_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.util.LogExt;

public class CheckPasswordTask extends AbstractCombinedTask {

    private static final String TAG = CheckPasswordTask.class.getSimpleName();

    /**
     * execute sets the first step itself because no sub-task is started for the pause.
     */
    private static final int STEP_WAIT_SEVERAL_SECONDS = 0;
    private static final int STEP_READ_ADMIN_PASSWORD = 1;
    private static final int STEP_READ_SUPER_PASSWORD = 2;

    private static final int MSG_START_INDEX = 10;
    private static final int MSG_WAIT_TIMEOUT = MSG_START_INDEX + 0;
    private static final int MSG_READ_ADMIN_PASSWORD_TIMEOUT = MSG_START_INDEX + 1;

    private static final int WAIT_TIMEOUT_SECONDS = 2;
    private static final int READ_ADMIN_PASSWORD_TIMEOUT_SECONDS = 6;

    /**
     * Saved from the admin read and handed on in getNextTask, since the super-password read
     * replaces mTask.
     */
    private boolean mHasAdminPassword;

    @Override
    public void execute() {
        // The delayed message arrives in consumeMessage, which calls onDone to start the admin
        // read; 2 seconds gives 2000 ms.
        mDevice.getHandler().sendEmptyMessageDelayed(MSG_WAIT_TIMEOUT, WAIT_TIMEOUT_SECONDS * 1000);
        mStep = STEP_WAIT_SEVERAL_SECONDS;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public boolean consumeMessage(Message msg) {
        if (mStep == STEP_WAIT_SEVERAL_SECONDS) {
            if (msg.what == MSG_WAIT_TIMEOUT) {
                onDone();
                return true;
            }
            // Other messages during the pause are declined.
            return false;
        }
        if (mStep == STEP_READ_ADMIN_PASSWORD) {
            if (msg.what == MSG_READ_ADMIN_PASSWORD_TIMEOUT) {
                // The admin read took over 6 seconds: it is cancelled and the error goes straight
                // to the caller rather than through onError.
                mTask.cancel();
                mTaskCallback.onError(TaskError.READ_TIMEOUT_BUT_REQUEST_REDUCE_SECURITY_LEVEL);
                return true;
            }
        }
        return super.consumeMessage(msg);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_WAIT_SEVERAL_SECONDS:
                // Posted before the read starts so the limit covers the whole read.
                mDevice.getHandler().sendEmptyMessageDelayed(MSG_READ_ADMIN_PASSWORD_TIMEOUT,
                        READ_ADMIN_PASSWORD_TIMEOUT_SECONDS * 1000);
                executeTask(new ReadAdminPasswordTask(), STEP_READ_ADMIN_PASSWORD);
                break;
            case STEP_READ_ADMIN_PASSWORD:
                // The read finished in time, so its timer must not fire later.
                mDevice.getHandler().removeMessages(MSG_READ_ADMIN_PASSWORD_TIMEOUT);
                mHasAdminPassword = ((ReadAdminPasswordTask) mTask).getResult().hasPassword();
                executeTask(new ReadSuperPasswordTask(), STEP_READ_SUPER_PASSWORD);
                break;
            case STEP_READ_SUPER_PASSWORD:
                // Whether a super password exists decides between verifying and creating one.
                if (((ReadSuperPasswordTask) mTask).getResult().hasPassword()) {
                    mNextTaskClass = VerifyPasswordTask.class;
                } else {
                    mNextTaskClass = CreatePasswordTask.class;
                }
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int error) {
        mTaskCallback.onError(TaskError.CHECK_PASSWORD_FAIL);
    }

    @Override
    public Task getNextTask() {
        if (mNextTaskClass != null) {
            try {
                // newInstance needs a public no-argument constructor; any failure is logged and
                // null is returned.
                Task task = (Task) mNextTaskClass.newInstance();
                // Only VerifyPasswordTask receives the admin-password flag.
                if (task instanceof VerifyPasswordTask) {
                    ((VerifyPasswordTask) task).setHasAdminPassword(mHasAdminPassword);
                }
                return task;
            } catch (Exception e) {
                LogExt.e(getTag(), "", e);
            }
        }
        return null;
    }

    @Override
    public void cancel() {
        // Both timers are removed in addition to the base cancel.
        super.cancel();
        mDevice.getHandler().removeMessages(MSG_WAIT_TIMEOUT);
        mDevice.getHandler().removeMessages(MSG_READ_ADMIN_PASSWORD_TIMEOUT);
    }

}
