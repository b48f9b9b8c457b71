/*
 * Restores the normal security level only when needed. It reads the feature state and, if that
 * reports a reduced level, writes SetSecurityLevelTask(false); otherwise it finishes at once. The
 * two children run one after the other, and mStep names the one that is running.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

public class RecoverSecurityLevelIfNeedTask extends AbstractCombinedTask {
    private static final String TAG = "SetSecurityLevelIfNeedTask";

    private static final int STEP_READ_FEATURE_STATE = 0;
    private static final int STEP_SET_SECURITY_LEVEL = 1;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void execute() {
        executeTask(new ReadFeatureStateTask(), STEP_READ_FEATURE_STATE);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_FEATURE_STATE:
                // Example: a read that reports a reduced level leads to exactly one write of
                // false; a normal level ends the task with no write.
                boolean isSecurityLevelReduced = ((ReadFeatureStateTask) mTask).getResult()
                        .isSecurityLevelReduced();
                if (isSecurityLevelReduced) {
                    executeTask(new SetSecurityLevelTask(false), STEP_SET_SECURITY_LEVEL);
                } else {
                    mTaskCallback.onDone();
                }
                break;
            case STEP_SET_SECURITY_LEVEL:
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int error) {
        // Any child error, including a failed feature-state read, is reported as
        // SET_SECURITY_LEVEL_FAIL and the child's own code is dropped.
        mTaskCallback.onError(TaskError.SET_SECURITY_LEVEL_FAIL);
    }
}
