/*
 * Secures the link before the password checks in one of two ways. It pairs through CreateBondTask,
 * or, for a device that can adjust its security level and whose level has already been reduced,
 * runs a security-level task instead of pairing. A bond failure on a device that supports
 * adjustment is reported as a request to reduce the security level.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.base.device.task.CreateBondTask;

public class CreateBondTask2 extends AbstractCombinedTask {

    private static final String TAG = "CreateBondTask2";
    private static final int WAY_1_STEP_1_CREATE_BOND = 0;
    /**
     * The second path's step is 10, keeping it apart from the first path's 0.
     */
    private static final int WAY_2_STEP_1_SET_SECURITY_LEVEL = WAY_1_STEP_1_CREATE_BOND + 10;

    @Override
    public void execute() {
        if (needPairing()) {
            executeTask(new CreateBondTask(), WAY_1_STEP_1_CREATE_BOND);
        } else {
            executeReduceSecurityLevelTask();
        }
    }

    private boolean needPairing() {
        // Example: adjustment unsupported gives true; supported but not reduced gives true;
        // supported and reduced gives false. The cast requires mDevice to be an
        // AbstractPasswordBleDevice.
        return !((AbstractPasswordBleDevice) mDevice).supportAdjustSecurityLevel() ||
                !Settings.isSecurityLevelReduced(mDevice.getContext());
    }

    private void executeReduceSecurityLevelTask() {
        SetSecurityLevelIfNeedTask task = new SetSecurityLevelIfNeedTask();
        task.setData(true);
        executeTask(task, WAY_2_STEP_1_SET_SECURITY_LEVEL);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case WAY_1_STEP_1_CREATE_BOND:
            case WAY_2_STEP_1_SET_SECURITY_LEVEL:
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int error) {
        switch (mStep) {
            case WAY_1_STEP_1_CREATE_BOND:
                // Only a base-package bond failure is rewritten; other errors, and any error from
                // the security-level path, pass through unchanged.
                if (error == com.zalrirel.android.ble.base.device.task.TaskError.CREATE_BOND_FAIL) {
                    boolean supportAdjustSecurityLevel = ((AbstractPasswordBleDevice) mDevice).
                            supportAdjustSecurityLevel();
                    if (supportAdjustSecurityLevel) {
                        mTaskCallback.onError(TaskError.CREATE_BOND_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL);
                    } else {
                        mTaskCallback.onError(error);
                    }
                } else {
                    mTaskCallback.onError(error);
                }
                break;
            default:
                mTaskCallback.onError(error);
                break;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
