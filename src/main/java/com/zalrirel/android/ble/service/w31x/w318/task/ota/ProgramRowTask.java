/*
 * Programs one row of the update file in two child steps: a send-row request, then a verify-row
 * request for the same row, each of which must yield a parsed response. A null response at either
 * step, or any error from a child task, goes upward as PROGRAM_ROW_FAIL, so the caller sees one
 * code for both steps. FirmwareUpdateTask reads mIndex back to pick the next row and compute
 * progress.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

class ProgramRowTask extends AbstractCombinedTask {

    private static final String TAG = "ProgramRowTask";

    private static final int STEP_SEND_RAW = 0;

    private static final int STEP_VERIFY_RAW = 1;

    private final UpdateFileData.Row mRow;

    private final int mChecksumType;

    private final int mIndex;

    ProgramRowTask(int index, UpdateFileData.Row row, int checksumType) {
        mChecksumType = checksumType;
        mIndex = index;
        mRow = row;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void execute() {
        executeTask(new SendRowTask(mRow, mChecksumType), STEP_SEND_RAW);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_SEND_RAW:
                if (((SendRowTask) mTask).getResponse() == null) {
                    onError(TaskError.PROGRAM_ROW_FAIL);
                    return;
                }
                executeTask(new VerifyRowTask(mRow, mChecksumType), STEP_VERIFY_RAW);
                break;

            case STEP_VERIFY_RAW:
                if (((VerifyRowTask) mTask).getResponse() == null) {
                    onError(TaskError.PROGRAM_ROW_FAIL);
                    return;
                }
                mTaskCallback.onDone();
                break;

            default:
                break;
        }
    }

    @Override
    public void onError(int error) {
        // Child codes such as SEND_ROW_FAIL or VERIFY_ROW_FAIL are replaced by PROGRAM_ROW_FAIL
        // here.
        mTaskCallback.onError(TaskError.PROGRAM_ROW_FAIL);
    }

    public int getIndex() {
        return mIndex;
    }
}
