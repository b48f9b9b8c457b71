/*
 * Sends the exit-bootloader request and, because it passes false for the notification flag,
 * completes on the write acknowledgement alone, so it has no response to parse; a failed write
 * reports EXIT_BOOTLOADER_FAIL.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.ExitBootloaderRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.IRequest;

class ExitBootloaderTask extends AbstractSendRequestTask {

    private static final String TAG = "ExitBootloaderTask";

    ExitBootloaderTask(int checksumType) {
        super(checksumType, false);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    IRequest getRequest() {
        return new ExitBootloaderRequest(mChecksumType);
    }

    @Override
    protected int getTaskError() {
        return TaskError.EXIT_BOOTLOADER_FAIL;
    }
}
