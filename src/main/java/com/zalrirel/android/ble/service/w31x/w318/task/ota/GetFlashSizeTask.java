/*
 * Asks the device for the flash row range of one array, given by the array ID passed at
 * construction, and waits for both the write acknowledgement and a notification. getResponse
 * parses the notification with the shared checksum type. FirmwareUpdateTask compares the start and
 * end indices with the first and last row numbers of the update file.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.GetFlashSizeRequest;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.GetFlashSizeResponse;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.IRequest;

class GetFlashSizeTask extends AbstractSendRequestTask {

    private static final String TAG = "GetFlashSizeTask";

    private final int mArrayId;

    GetFlashSizeTask(int arrayId, int checksumType) {
        super(checksumType, true);
        mArrayId = arrayId;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    IRequest getRequest() {
        return new GetFlashSizeRequest(mArrayId, mChecksumType);
    }

    GetFlashSizeResponse getResponse() {
        return GetFlashSizeResponse.parse(getResult(), mChecksumType);
    }

    @Override
    protected int getTaskError() {
        return TaskError.GET_FLASH_SIZE_FAIL;
    }
}
