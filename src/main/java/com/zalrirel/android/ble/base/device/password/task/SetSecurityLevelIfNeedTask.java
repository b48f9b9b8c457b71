/*
 * Brings the device's security level to a requested state with at most one write. It reads the
 * feature state, compares its reduced flag with the value given to setData, and runs
 * SetSecurityLevelTask only when the two differ. Any child error becomes SET_SECURITY_LEVEL_FAIL.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

public class SetSecurityLevelIfNeedTask extends AbstractCombinedTask {
    private static final String TAG = "SetSecurityLevelIfNeedTask";

    /**
     * Holds the desired state; it stays false unless setData is called before execute, in which
     * case the task asks for the normal level.
     */
    private boolean mReduceSecurityLevel;

    private static final int STEP_READ_FEATURE_STATE = 0;
    private static final int STEP_SET_SECURITY_LEVEL = 1;

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setData(boolean reduceSecurityLevel) {
        mReduceSecurityLevel = reduceSecurityLevel;
    }

    @Override
    public void execute() {
        executeTask(new ReadFeatureStateTask(), STEP_READ_FEATURE_STATE);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_FEATURE_STATE:
                boolean isSecurityLevelReduced = ((ReadFeatureStateTask) mTask).getResult()
                        .isSecurityLevelReduced();
                // Example: if the device reports a reduced level and mReduceSecurityLevel is
                // false, a write of false follows; if both are true, the task finishes without
                // writing.
                if (isSecurityLevelReduced != mReduceSecurityLevel) {
                    executeTask(new SetSecurityLevelTask(mReduceSecurityLevel),
                            STEP_SET_SECURITY_LEVEL);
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
        // The original code is dropped, whether the read or the write failed.
        mTaskCallback.onError(TaskError.SET_SECURITY_LEVEL_FAIL);
    }
}
