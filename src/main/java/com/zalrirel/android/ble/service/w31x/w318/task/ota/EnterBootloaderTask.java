/*
 * Sends the enter-bootloader request and waits for both the write acknowledgement and a
 * notification from the device. getResponse parses that notification with the same checksum type
 * used for the request. FirmwareUpdateTask treats a null result as failure and compares the
 * response's silicon ID and revision with the update file header.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.EnterBootloaderRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.EnterBootloaderResponse;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.IRequest;

class EnterBootloaderTask extends AbstractSendRequestTask {

    private static final String TAG = "EnterBootloaderTask";

    EnterBootloaderTask(int checksumType) {
        super(checksumType, true);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    IRequest getRequest() {
        return new EnterBootloaderRequest(mChecksumType);
    }

    EnterBootloaderResponse getResponse() {
        return EnterBootloaderResponse.parse(getResult(), mChecksumType);
    }

    @Override
    protected int getTaskError() {
        return TaskError.ENTER_BOOTLOADER_FAIL;
    }
}
