/*
 * Uploads a firmware image to the device in three steps driven by onDone: enable notifications on
 * the block characteristic, load and validate the image and write its header to the identify
 * characteristic, then hand the image buffer to SetOadBlocksTask. The image comes from an assets
 * file named after the device's update type or from a content Uri, and is read into a 256 KiB
 * buffer that the block task later slices into 16-byte blocks. consumeMessage forwards each
 * message to the running sub-task before looking for the block notification that, together with
 * the header write response, gates the block transfer. Failures are passed to the caller's
 * callback as errors.
 */
package com.zalrirel.android.ble.base.device.task;

import android.net.Uri;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.base.profile.service.oad.BlockCharacteristic;
import com.zalrirel.android.ble.base.profile.service.oad.IdentifyCharacteristic;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * <p>
 * Send a firmware file (from assets or a Uri) to the device.
 * </p>
 * 
 */
public class SendFirmwareFileTask extends AbstractCombinedTask {

    /**
     * Appended after the prefix and the update type to build the asset name.
     */
    private static final String FIRMWARE_FILE_NAME_SUFFIX = ".bin";

    /**
     * The image length in the header counts 4-byte flash words, so four words make one 16-byte
     * block.
     */
    private static final int HAL_FLASH_WORD_SIZE = 4;

    /**
     * Header fields read from the file sit at offsets 4 to 7 (version, then length in words), so a
     * file needs at least these 8 bytes.
     */
    private static final int OAD_IMG_HDR_SIZE = 8;
    static final int OAD_BLOCK_SIZE = 16;
    /**
     * Each block write is a two-byte little-endian block index followed by 16 data bytes, 18 bytes
     * in all; SetOadBlocksTask builds its writes with this size.
     */
    static final int OAD_BUFFER_SIZE = 2 + OAD_BLOCK_SIZE;

    private static final int STEP_ENABLE_BLOCK_NOTIFICATION = 0;
    private static final int STEP_SEND_FIRMWARE_HEADER = 1;
    private static final int STEP_SET_FIRMWARE_BYTES = 2;

    /**
     * Largest accepted file is 262144 bytes; the 16-bit word count already caps a valid image at
     * 65535 × 4 = 262140 bytes.
     */
    private static final int FILE_BUFFER_SIZE = 256 * 1024;

    /**
     * Bytes past the loaded file size are never sent, because the block count is derived from the
     * header length, which must match the file size.
     */
    private byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];

    /**
     * Number of 16-byte blocks, set by loadFile as the header length in words divided by 4.
     */
    private int mTotalBlockNumber;
    private IdentifyCharacteristic.FirmwareInfo mFirmwareFileInfo;
    private IdentifyCharacteristic.FirmwareInfo mDeviceFirmwareInfo;

    /**
     * Only one of mTargetFirmwareFileName and mFirmwareFileUri is set by each constructor; onDone
     * picks the asset path when the name is non-null.
     */
    private String mTargetFirmwareFileName;
    private Uri mFirmwareFileUri;

    private static final String TAG = "SendFirmwareFileTask";

    /**
     * Both flags start true and are cleared, in either order, by the header write completing
     * (onDone) and by the block notification (consumeMessage); blocks are sent only once both are
     * false.
     */
    private boolean mWaitForWriteHeaderResponse = true;
    private boolean mWaitForWriteHeaderNotification = true;

    /**
     * Constructor.
     * 
     * @param deviceFirmwareInfo
     *            the FirmwareInfo of the device in operation
     * @param firmwareFileUri
     *            the Uri of the firmware file
     */
    SendFirmwareFileTask(IdentifyCharacteristic.FirmwareInfo deviceFirmwareInfo, Uri firmwareFileUri) {
        // Leaves mTargetFirmwareFileName null, which makes onDone load the image through the
        // content resolver.
        mDeviceFirmwareInfo = deviceFirmwareInfo;
        mFirmwareFileUri = firmwareFileUri;
        LogExt.d(TAG, "mFirmwareFileUri=" + mFirmwareFileUri);
    }

    /**
     * Constructor.
     * 
     * @param deviceFirmwareInfo
     *            the FirmwareInfo of the device in operation
     * @param firmwareFileNamePrefix
     *            prefix of an assets firmware file name, without update type and suffix
     */
    SendFirmwareFileTask(IdentifyCharacteristic.FirmwareInfo deviceFirmwareInfo, String firmwareFileNamePrefix) {
        mDeviceFirmwareInfo = deviceFirmwareInfo;

        // The asset name is the prefix followed by the device's update type and .bin, so each
        // update type has its own asset file.
        mTargetFirmwareFileName = firmwareFileNamePrefix
                + deviceFirmwareInfo.getUpdateType() + FIRMWARE_FILE_NAME_SUFFIX;
        LogExt.d(TAG, "mTargetFirmwareFileName=" + mTargetFirmwareFileName);
    }

    @Override
    public void execute() {
        // Notifications are enabled first so the block notification that follows the header write
        // can be received at the next step.
        executeTask(new EnableOadBlockNotificationTask(), STEP_ENABLE_BLOCK_NOTIFICATION);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // The running sub-task gets each message first; only messages it leaves are checked here.
        if (mTask.consumeMessage(msg)) {
            return true;
        }

        // Only during the header step does a block-characteristic notification count as the
        // device's answer to the header; at other steps such messages stay unconsumed here.
        if (mStep == STEP_SEND_FIRMWARE_HEADER) {
            if (msg.what == AbstractBleDevice.MSG_ON_CHARACTERISTIC_CHANGED) {
                CharacteristicData data = (CharacteristicData) ((Attachments) msg.obj)
                        .get("attachment.gatt.characteristic.data");
                // The profile maps the raw characteristic data to its characteristic object; only
                // a BlockCharacteristic match is consumed.
                if (mDevice.getProfile().get(data) instanceof BlockCharacteristic) {
                    LogExt.d(TAG,
                            "receive a notification for BlockCharacteristic when STEP_SEND_FIRMWARE_HEADER");
                    mWaitForWriteHeaderNotification = false;
                    executeSetOadBlocksTask();
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_ENABLE_BLOCK_NOTIFICATION:
                boolean canSendFile = false;
                if (mTargetFirmwareFileName != null) {
                    // loadFile fills mFileBuffer, mFirmwareFileInfo and mTotalBlockNumber, which
                    // getFirmwareHeader and the block step rely on.
                    canSendFile = loadFile(mTargetFirmwareFileName);
                } else {
                    canSendFile = loadFile(mFirmwareFileUri);
                }

                if (canSendFile) {
                    executeTask(new WriteOadIdentifyTask(getFirmwareHeader()),
                            STEP_SEND_FIRMWARE_HEADER);
                } else {
                    // The chain stops here; no header is written for an unreadable or rejected
                    // image.
                    mTaskCallback.onError(TaskError.LOAD_FIRMWARE_FILE_ERROR);
                }
                break;
            case STEP_SEND_FIRMWARE_HEADER:
                // The write response alone is not enough; executeSetOadBlocksTask still waits for
                // the block notification unless it has already arrived.
                mWaitForWriteHeaderResponse = false;
                executeSetOadBlocksTask();
                break;
            case STEP_SET_FIRMWARE_BYTES:
                mTaskCallback.onDone();
                break;
        }
    }

    private void executeSetOadBlocksTask() {
        LogExt.d(TAG, "executeSetOadBlocksTask()");
        LogExt.d(TAG, "mWaitForWriteHeaderNotification=" + mWaitForWriteHeaderNotification
                + ", mWaitForWriteHeaderResponse=" + mWaitForWriteHeaderResponse);

        // The write response and the notification for the header may arrive in either order,
        // so blocks are sent only after both have been received.
        if (!mWaitForWriteHeaderResponse && !mWaitForWriteHeaderNotification) {
            SetOadBlocksTask task = new SetOadBlocksTask();
            // The buffer reference itself is handed over; SetOadBlocksTask reads 16 bytes at
            // offset index × 16 for each block.
            task.setData(mFileBuffer, mTotalBlockNumber);
            executeTask(task, STEP_SET_FIRMWARE_BYTES);
        }
    }

    private boolean loadFile(String assetsFileName) {
        InputStream inputStream = null;
        try {
            // The stream is closed in the finally block whatever loadFile returns or throws.
            inputStream = mDevice.getContext().getAssets().open(assetsFileName);
            return loadFile(inputStream);
        } catch (IOException e) {
            LogExt.w(TAG, "", e);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogExt.w(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private boolean loadFile(InputStream inputStream) {
        int fileSize = 0;

        try {
            // load file content to mFileBuffer
            for (int inputByte = 0; (inputByte = inputStream.read()) != -1; fileSize++) {
                if (fileSize < mFileBuffer.length) {
                    mFileBuffer[fileSize] = (byte) inputByte;
                } else {
                    LogExt.d(TAG, "too big file, wrong");
                    return false;
                }
            }
        } catch (IOException e) {
            LogExt.w(TAG, "", e);
            return false;
        }

        LogExt.d(TAG, "fileSize=" + fileSize);

        if (fileSize < SendFirmwareFileTask.OAD_IMG_HDR_SIZE) {
            LogExt.d(TAG, "too small file, wrong");
            return false;
        }

        short version = Utils.buildUint16(mFileBuffer[5], mFileBuffer[4]);
        short length = Utils.buildUint16(mFileBuffer[7], mFileBuffer[6]);
        // An odd version marks image B and an even one image A; for example version 3 gives B.
        char type = (version & 1) == 1 ? 'B' : 'A';
        LogExt.d(TAG, "file's version = " + version + ", type = " + type + ", length = " + length);

        // length is read into a signed short, so it is masked to 0 to 65535; for example length
        // 8192 words requires a file of exactly 32768 bytes.
        if (fileSize != (length & 0xFFFF) * 4) {
            LogExt.d(TAG, "file size does not match");
            return false;
        }

        // The image type must equal the device's reported update type, otherwise the file is
        // rejected.
        if (type != mDeviceFirmwareInfo.getUpdateType()) {
            LogExt.d(TAG, "same update location, wrong");
            return false;
        }

        // Requiring a multiple of 4 words makes the image a whole number of 16-byte blocks.
        if (length % HAL_FLASH_WORD_SIZE != 0) {
            LogExt.d(TAG, "invalid file length, wrong");
            return false;
        }

        mFirmwareFileInfo = new IdentifyCharacteristic.FirmwareInfo(version, type, length);
        // The size and length checks above guarantee at least 16 bytes, so the UID at offsets 8 to
        // 11 is always inside the loaded data.
        System.arraycopy(mFileBuffer, 8, mFirmwareFileInfo.mUid, 0, 4);

        // Example: 8192 words / 4 = 2048 blocks of 16 bytes, matching the 32768-byte file.
        mTotalBlockNumber = (mFirmwareFileInfo.mLength & 0xFFFF) / HAL_FLASH_WORD_SIZE;
        LogExt.d(TAG, "totalBlockNumber=" + mTotalBlockNumber);

        return true;
    }

    private boolean loadFile(Uri uri) {
        InputStream inputStream = null;
        try {
            // The stream is opened through the device's content resolver and closed in the finally
            // block.
            inputStream = mDevice.getContext().getContentResolver().openInputStream(uri);
            return loadFile(inputStream);
        } catch (IOException e) {
            LogExt.w(TAG, "", e);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogExt.w(TAG, e.getMessage(), e);
                }
            }
        }
    }

    private byte[] getFirmwareHeader() {
        // 12 bytes are allocated but only the first 8 are filled with version, length and UID; the
        // last 4 keep Java's default zero.
        byte[] firmwareHeader = new byte[OAD_IMG_HDR_SIZE + 4];

        // Little endian
        firmwareHeader[0] = Utils.loUint16(mFirmwareFileInfo.mVersion);
        firmwareHeader[1] = Utils.hiUint16(mFirmwareFileInfo.mVersion);
        firmwareHeader[2] = Utils.loUint16(mFirmwareFileInfo.mLength);
        firmwareHeader[3] = Utils.hiUint16(mFirmwareFileInfo.mLength);

        System.arraycopy(mFirmwareFileInfo.mUid, 0, firmwareHeader, 4, 4);

        return firmwareHeader;
    }

    @Override
    public void onError(int reason) {
        // Any sub-task error is passed straight to the caller; nothing is retried here.
        mTaskCallback.onError(reason);
    }

    @Override
    protected String getTag() {
        return SendFirmwareFileTask.TAG;
    }
}
