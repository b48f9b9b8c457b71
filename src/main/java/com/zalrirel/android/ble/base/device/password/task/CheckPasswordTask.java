/*
 * Finds out which passwords the device already has and chooses the next task accordingly. After a
 * two-second pause it reads the admin password state under a six-second guard, then reads the
 * super password state. A super password leads to VerifyPasswordTask, and no super password leads
 * to CreatePasswordTask. The admin result is kept and handed to the verify task when getNextTask
 * builds it.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.util.LogExt;

public class CheckPasswordTask extends AbstractCombinedTask {

    private static final String TAG = "CheckPasswordTask";
    private static final int MSG_START_INDEX = 10;
    private static final int MSG_WAIT_TIMEOUT = MSG_START_INDEX;
    private static final int MSG_READ_ADMIN_PASSWORD_TIMEOUT = MSG_START_INDEX + 1;

    private static final int WAIT_TIMEOUT_SECONDS = 2;
    private static final int READ_ADMIN_PASSWORD_TIMEOUT_SECONDS = 6;

    private static final int STEP_WAIT_SEVERAL_SECONDS = 0;
    private static final int STEP_READ_ADMIN_PASSWORD = STEP_WAIT_SEVERAL_SECONDS + 1;
    private static final int STEP_READ_SUPER_PASSWORD = STEP_READ_ADMIN_PASSWORD + 1;

    /**
     * Filled after the admin read and used only by getNextTask.
     */
    private boolean mHasAdminPassword;

    @Override
    public void execute() {
        // No child runs during this 2000 ms pause; execute sets mStep directly because no child
        // task is started through executeTask.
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
            return false;
        } else if (mStep == STEP_READ_ADMIN_PASSWORD) {
            // A read that outlasts 6000 ms is cancelled and reported straight to the parent as a
            // timeout requesting reduced security, skipping onError's CHECK_PASSWORD_FAIL mapping.
            if (msg.what == MSG_READ_ADMIN_PASSWORD_TIMEOUT) {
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
                mDevice.getHandler().sendEmptyMessageDelayed(
                        MSG_READ_ADMIN_PASSWORD_TIMEOUT, READ_ADMIN_PASSWORD_TIMEOUT_SECONDS * 1000);
                Task task = new ReadAdminPasswordTask();
                executeTask(task, STEP_READ_ADMIN_PASSWORD);
                break;
            case STEP_READ_ADMIN_PASSWORD: {
                // The guard covers only the admin read; the super-password read has no timeout.
                mDevice.getHandler().removeMessages(MSG_READ_ADMIN_PASSWORD_TIMEOUT);
                mHasAdminPassword = ((ReadAdminPasswordTask) mTask).getResult().hasPassword();
                task = new ReadSuperPasswordTask();
                executeTask(task, STEP_READ_SUPER_PASSWORD);
                break;
            }
            case STEP_READ_SUPER_PASSWORD:
                boolean hasSuperPassword = ((ReadSuperPasswordTask) mTask).getResult().hasPassword();
                // Example: a super password present gives VerifyPasswordTask and an absent one
                // gives CreatePasswordTask, whatever the admin result.
                if (hasSuperPassword) {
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
        // Every child failure collapses to one code.
        mTaskCallback.onError(TaskError.CHECK_PASSWORD_FAIL);
    }

    @Override
    public Task getNextTask() {
        if (mNextTaskClass != null) {
            try {
                // newInstance needs a public no-argument constructor on the chosen class; if
                // creation throws, the error is logged and null is returned.
                Task task = (Task) mNextTaskClass.newInstance();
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
        super.cancel();
        mDevice.getHandler().removeMessages(MSG_WAIT_TIMEOUT);
        // Removing both messages keeps a pending pause or read guard from acting on a cancelled
        // task.
        mDevice.getHandler().removeMessages(MSG_READ_ADMIN_PASSWORD_TIMEOUT);
    }
}
