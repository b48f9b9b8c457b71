/*
 * Decides how password access proceeds. It reads the admin and then the super password
 * characteristics, then either picks a follow-up task or verifies a password already stored
 * through Security. When neither password exists the follow-up is CreateUserPasswordTask; when one
 * exists but nothing is stored, it is VerifyUserPasswordTask. The chosen class is kept in
 * mNextTaskClass, and getNextTask later creates it and hands it the values read here.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.productinformation;

import com.zalrirel.android.ble.base.device.password.task.TaskError;
import com.zalroto.app.android.security.w318.Security;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.util.LogExt;

public class CheckPasswordTask extends AbstractCombinedTask {

    private static final String TAG = "CheckPasswordTask";
    private static final int STEP_READ_ADMIN_PASSWORD = 0;
    private static final int STEP_READ_SUPER_PASSWORD = 1;
    private static final int STEP_VERIFY_EXISTED_PASSWORD = 2;

    private byte[] mEncodedPasswordValue;
    /**
     * Set in the first step and needed later by VerifyPasswordTask, and through getNextTask by the
     * follow-up tasks.
     */
    private boolean mHasAdminPassword;

    @Override
    public void execute() {
        executeTask(new ReadAdminPasswordTask(), STEP_READ_ADMIN_PASSWORD);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_ADMIN_PASSWORD:
                mHasAdminPassword = ((ReadAdminPasswordTask) mTask).getResult().hasPassword();
                mEncodedPasswordValue = ((ReadAdminPasswordTask) mTask).getResult().getEncodedPasswordValue();
                executeTask(new ReadSuperPasswordTask(), STEP_READ_SUPER_PASSWORD);
                break;
            case STEP_READ_SUPER_PASSWORD:
                boolean hasSuperPassword = ((ReadSuperPasswordTask) mTask).getResult().hasPassword();
                // With no password of either kind, the task finishes now and leaves password
                // creation to the follow-up task.
                if (!mHasAdminPassword && !hasSuperPassword) {
                    mNextTaskClass = CreateUserPasswordTask.class;
                    mTaskCallback.onDone();
                } else {
                    // A stored password is checked against the device at once; without one, the
                    // user is asked through VerifyUserPasswordTask.
                    if (hasStoredPassword()) {
                        executeTask(new VerifyPasswordTask(mHasAdminPassword, mEncodedPasswordValue), STEP_VERIFY_EXISTED_PASSWORD);
                    } else {
                        mNextTaskClass = VerifyUserPasswordTask.class;
                        mTaskCallback.onDone();
                    }
                }
                break;
            case STEP_VERIFY_EXISTED_PASSWORD:
                // No follow-up class is set on this path.
                mTaskCallback.onDone();
                break;
        }
    }

    private boolean hasStoredPassword() {
        return Security.hasStoredPassword(mDevice.getContext(), mDevice.getAddress());
    }

    @Override
    public void onError(int errorCode) {
        // A rejected stored password does not count as a failure: it is cleared and the user is
        // sent to verification, reported as done. Any other error from any step becomes
        // CHECK_PASSWORD_FAIL.
        if (errorCode == TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR) {
            clearStoredPassword();
            mNextTaskClass = VerifyUserPasswordTask.class;
            mTaskCallback.onDone();
        } else {
            mTaskCallback.onError(TaskError.CHECK_PASSWORD_FAIL);
        }
    }

    private void clearStoredPassword() {
        Security.clearStoredPassword(mDevice.getContext(), mDevice.getAddress());
    }

    @Override
    public Task getNextTask() {
        if (mNextTaskClass == null) return null;
        try {
            // newInstance needs an accessible no-argument constructor; any exception is logged and
            // the method returns null.
            final Object nextTask = mNextTaskClass.newInstance();
            if (nextTask instanceof VerifyUserPasswordTask) {
                ((VerifyUserPasswordTask) nextTask).init(mHasAdminPassword, mEncodedPasswordValue);
            } else if (nextTask instanceof CreateUserPasswordTask) {
                ((CreateUserPasswordTask) nextTask).init(mEncodedPasswordValue);
            }
            return (Task) nextTask;
        } catch (Exception e) {
            LogExt.e(getTag(), "", e);
            return null;
        }
    }

}
