/*
 * Reads the tilt sensitivity and, on a CSR chipset, repairs a value the characteristic marks
 * invalid by writing the saved sensitivity and reporting the value written back. On other chipsets
 * the read value is used as is. Both setters must be called before execute, since onDone reads
 * their fields. Any sub-task error becomes READ_TILT_SENSITIVITY_FAIL.
 */
package com.zalrirel.android.ble.service.heater.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.util.LogExt;

public class ReadTiltSensitivityTask2 extends AbstractCombinedTask {

    private static final String TAG = ReadTiltSensitivityTask2.class.getSimpleName();

    private static final int STEP_READ_TILT_SENSITIVITY = 0;
    private static final int STEP_SET_TILT_SENSITIVITY = 1;

    /**
     * Default to false and 0 when the setters are not called.
     */
    private boolean mIsCsrChipset;
    private int mSavedTiltSensitivity;
    private int mResult;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void execute() {
        executeTask(new ReadTiltSensitivityTask(), STEP_READ_TILT_SENSITIVITY);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_TILT_SENSITIVITY:
                LogExt.d(TAG, "STEP_READ_TILT_SENSITIVITY, mIsCsrChipset = " + mIsCsrChipset
                        + ", mSavedTiltSensitivity=" + mSavedTiltSensitivity);
                if (mIsCsrChipset) {
                    if (((ReadTiltSensitivityTask) mTask).getResult().isValidTiltSensitivity()) {
                        LogExt.d(TAG, "valid sensitivity value used by the heater");
                        mResult = ((ReadTiltSensitivityTask) mTask).getResult().getTiltSensitivity();
                        mTaskCallback.onDone();
                    } else {
                        // A negative saved value is raised to 0: saved -1 writes 0, saved 3 writes
                        // 3.
                        int sensitivityToWrite = Math.max(0, mSavedTiltSensitivity);
                        executeTask(new WriteTiltSensitivityTask(sensitivityToWrite), STEP_SET_TILT_SENSITIVITY);
                    }
                } else {
                    mResult = ((ReadTiltSensitivityTask) mTask).getResult().getTiltSensitivity();
                    mTaskCallback.onDone();
                }
                break;
            case STEP_SET_TILT_SENSITIVITY:
                // The result comes from the characteristic returned by the write, not from the
                // value requested.
                mResult = ((WriteTiltSensitivityTask) mTask).getResult().getTiltSensitivity();
                mTaskCallback.onDone();
                break;
        }
    }

    @Override
    public void onError(int error) {
        mTaskCallback.onError(TaskError.READ_TILT_SENSITIVITY_FAIL);
    }

    public void setIsCsrChipset(boolean isCsrChipset) {
        mIsCsrChipset = isCsrChipset;
    }

    public int getResult() {
        return mResult;
    }

    public void setSavedTiltSensitivity(int tilt) {
        mSavedTiltSensitivity = tilt;
    }

}
