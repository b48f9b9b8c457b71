/*
 * Sends one row of the update file to the device and waits for both the write acknowledgement and
 * a notification. getResponse parses that notification with the shared checksum type, and
 * ProgramRowTask treats a null result as a failed row. A failed write reports SEND_ROW_FAIL.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.IRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.SendRowRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.SendRowResponse;

class SendRowTask extends AbstractSendRequestTask {

    private static final String TAG = "SendRowTask";

    private final UpdateFileData.Row mRow;

    SendRowTask(UpdateFileData.Row row, int checksumType) {
        super(checksumType, true);
        mRow = row;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    IRequest getRequest() {
        return new SendRowRequest(mRow, mChecksumType);
    }

    SendRowResponse getResponse() {
        return SendRowResponse.parse(getResult(), mChecksumType);
    }

    @Override
    protected int getTaskError() {
        return TaskError.SEND_ROW_FAIL;
    }
}
