/*
 * Asks the device to verify the programmed flash and waits for both the write acknowledgement and
 * a notification. getResponse parses that notification with the shared checksum type.
 * FirmwareUpdateTask stops with VERIFY_FLASH_FAIL when the result is null, and a failed write
 * reports the same code.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.IRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.VerifyFlashRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.VerifyFlashResponse;

class VerifyFlashTask extends AbstractSendRequestTask {

    private static final String TAG = "VerifyFlashTask";

    VerifyFlashTask(int checksumType) {
        super(checksumType, true);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    IRequest getRequest() {
        return new VerifyFlashRequest(mChecksumType);
    }

    VerifyFlashResponse getResponse() {
        return VerifyFlashResponse.parse(getResult(), mChecksumType);
    }

    @Override
    protected int getTaskError() {
        return TaskError.VERIFY_FLASH_FAIL;
    }
}
