/*
 * Checks that the connector exposes the connection control service and reports
 * WRITE_CONNECTION_CONTROL_REQUEST_SERVICE_NOT_FOUND when it does not. When the service is found,
 * the task reports completion at once and writes no parameters.
 */
package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

import com.zalrirel.android.ble.base.profile.service.connectioncontrol.ConnectionControlService;
import com.zalrirel.android.util.LogExt;

/**
 * <p>
 * Set connection parameters suitable for OAD firmware updates.
 * </p>
 * 
 */
public class SetOadConnectionParametersTask extends AbstractCombinedTask {

    private static final String TAG = "SetOadConnectionParametersTask";

    private static final short MIN_CONNECTION_INTERVAL = 6;
    private static final short MAX_CONNECTION_INTERVAL = 8;

    private static final short OAD_SUPERVISION_TIMEOUT = 50;

    private static final int STEP_WRITE_REQUEST = 0;

    private static final boolean NOT_TESTED = true;

    @Override
    public void execute() {
        // Writing the connection parameters is not implemented yet
        if (mDevice.getConnector().getService(ConnectionControlService.sUuid) == null) {
            mTaskCallback.onError(TaskError.WRITE_CONNECTION_CONTROL_REQUEST_SERVICE_NOT_FOUND);
        } else {
            // NOT_TESTED is a constant true, so this branch runs whenever the service exists.
            if (NOT_TESTED) {
                LogExt.d(TAG,
                        "this feature has not been tested, so just return true");
                mTaskCallback.onDone();
            }
        }
    }

    @Override
    public boolean consumeMessage(Message msg) {
        return mTask.consumeMessage(msg);
    }

    @Override
    public void cancel() {
        mTask.cancel();
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        // Completion and errors of a sub-task go straight to the caller's callback.
        mTaskCallback.onDone();
    }

    @Override
    public void onError(int reason) {
        mTaskCallback.onError(reason);
    }
}
