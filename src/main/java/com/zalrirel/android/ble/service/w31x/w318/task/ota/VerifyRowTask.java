/*
 * Asks the device to verify one programmed row and waits for both the write acknowledgement and a
 * notification. Unlike the other request tasks, getResponse also passes the row to
 * VerifyRowResponse.parse along with the notification bytes and checksum type. ProgramRowTask
 * treats a null result as a failed row, and a failed write reports VERIFY_ROW_FAIL.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.IRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.VerifyRowRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.VerifyRowResponse;

class VerifyRowTask extends AbstractSendRequestTask {

    private static final String TAG = "VerifyRowTask";

    private final UpdateFileData.Row mRow;

    VerifyRowTask(UpdateFileData.Row row, int checksumType) {
        super(checksumType, true);
        mRow = row;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    IRequest getRequest() {
        return new VerifyRowRequest(mRow, mChecksumType);
    }

    VerifyRowResponse getResponse() {
        return VerifyRowResponse.parse(getResult(), mChecksumType, mRow);
    }

    @Override
    protected int getTaskError() {
        return TaskError.VERIFY_ROW_FAIL;
    }
}
