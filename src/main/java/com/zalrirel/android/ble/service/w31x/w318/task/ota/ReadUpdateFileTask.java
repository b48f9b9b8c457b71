/*
 * Loads and parses the firmware file from the application's assets synchronously inside execute,
 * calling onDone, or onError with READ_UPDATE_FILE_FAIL, before execute returns. It reacts to no
 * BLE messages, so consumeMessage declines all of them. FirmwareUpdateTask reads the parsed
 * UpdateFileData after completion.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import android.os.Message;

import com.zalrirel.android.ble.base.device.task.AbstractTask;
import com.zalrirel.android.util.LogExt;

import java.io.IOException;
import java.io.InputStream;

class ReadUpdateFileTask extends AbstractTask {

    private static final String TAG = "ReadUpdateFileTask";

    private final String mFirmwareFileName;

    private UpdateFileData mUpdateFileData;

    ReadUpdateFileTask(String firmwareFileName) {
        mFirmwareFileName = firmwareFileName;
    }

    @Override
    public void execute() {
        if (loadFile(mFirmwareFileName)) {
            mTaskCallback.onDone();
        } else {
            mTaskCallback.onError(TaskError.READ_UPDATE_FILE_FAIL);
        }
    }

    @Override
    public void cancel() {

    }

    @Override
    public boolean consumeMessage(Message message) {
        return false;
    }

    private boolean loadFile(String fileName) {
        boolean isDone = false;
        InputStream inputStream = null;
        try {
            // The name is opened as an asset path through the device's Context, not as a file
            // system path.
            inputStream = mDevice.getContext().getAssets().open(fileName);
            mUpdateFileData = UpdateFileData.parse(inputStream);
            isDone = null != mUpdateFileData ? true : false;
        } catch (IOException ioE) {
            // An IOException from opening or parsing is logged and becomes a false result.
            LogExt.w(TAG, "", ioE);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioE) {
                    LogExt.w(TAG, ioE.getMessage(), ioE);
                }
            }
        }
        return isDone;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    UpdateFileData getUpdateFileData() {
        return mUpdateFileData;
    }
}
