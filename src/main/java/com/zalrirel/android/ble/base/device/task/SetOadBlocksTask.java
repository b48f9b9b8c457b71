/*
 * Writes the firmware blocks in batches of up to 16 and lets the device's notifications decide
 * where each next batch starts. Within a batch, blocks go out one at a time: each
 * WriteOadBlockTask completion calls onDone, which checks the echoed write response in Batch and
 * starts the next write. Every notification on the block characteristic carries the index the
 * device wants next; Batch counts them and records the highest valid one. A batch ends when its
 * counts are complete or 2 seconds after its writes stop. The next batch then starts at the wanted
 * index, or the same batch is repeated from its start when no valid index arrived, until the last
 * block is confirmed.
 */
package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.base.profile.service.oad.BlockCharacteristic;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

/**
 * <p>
 * Write different blocks of firmware.
 * </p>
 * 
 */
class SetOadBlocksTask extends AbstractTask implements Task.Callback {

    private static final String TAG = "SetOadBlocksTask";

    /**
     * Example with 2048 blocks: batches cover 0–15, 16–31 and so on up to 2032–2047.
     */
    private static final int BLOCK_NUMBER_OF_ONE_BATCH = 16;

    private static final int START_INDEX = 100;

    /**
     * Used as the what code on the device handler for the delayed message posted in onDone and
     * removed when a batch finishes, on error and on cancel.
     */
    private static final int MSG_RECEIVE_NOTIFICATION_OF_ONE_BATCH_TIMEOUT = START_INDEX;

    /**
     * Shared reference to the sender's file buffer; block i is read from offsets i × 16 to i × 16
     * + 15.
     */
    private byte[] mBlockData;
    private int mTotalBlockNumber;

    /**
     * Increases with every batch, including repeats of the same range; it appears only in the log
     * descriptions.
     */
    private int mBatchIndex;
    /**
     * Index of the last block the device has confirmed; -1 means none, so the first batch starts
     * at block 0.
     */
    private int mCurrentIndex = -1;

    private Batch mCurrentBatch;

    /**
     * The write currently running; consumeMessage offers it each message first, and onDone reads
     * its written data and its response.
     */
    private WriteOadBlockTask mTask;

    public void setData(byte[] data, int numBlocks) {
        mBlockData = data;
        mTotalBlockNumber = numBlocks;
    }

    @Override
    public void execute() {
        // With zero blocks the last index is -1, so the task completes at once without writing
        // anything.
        if (mCurrentIndex < getLastIndex()) {
            int startIndex = mCurrentIndex + 1;
            // Example: mCurrentIndex 15 with 2048 blocks gives a batch from 16 to 31.
            startBatch(new Batch(mBatchIndex++, startIndex,
                    getEndIndexOfOneBatch(startIndex, BLOCK_NUMBER_OF_ONE_BATCH, getLastIndex())));
        } else {
            // No more blocks to be written
            mTaskCallback.onDone();
        }
    }

    private int getLastIndex() {
        return mTotalBlockNumber - 1;
    }

    private void startBatch(Batch batch) {
        LogExt.d(TAG, "startBatch(" + batch.getDesc() + ")");

        mCurrentBatch = batch;

        executeWriteTask();
    }

    private void executeWriteTask() {
        int nextIndex = mCurrentBatch.getNextIndex();
        // -1 means every block of the batch has been written, so no further write is started.
        if (nextIndex >= 0) {
            // The short cast is exact for any block count the 16-bit header length allows, at most
            // 16383 blocks.
            byte[] firmwareBytes = getFirmwareBytes((short) nextIndex);
            LogExt.d(TAG,
                    "begin to write " + mCurrentBatch.getCurrentBlockIndexOfBatch() + " block(#"
                            + mCurrentBatch.getNextIndexDesc() + "):"
                            + Utils.toHexString(firmwareBytes));

            mTask = new WriteOadBlockTask(firmwareBytes);
            // This task is the write task's callback, so each completion lands in onDone and each
            // failure in onError.
            mTask.init(mDevice, this, null);
            mTask.execute();
        }
    }

    /**
     * Build the data of one block: two-byte index followed by the block bytes.
     * 
     * @param index
     */
    private byte[] getFirmwareBytes(short index) {

        byte[] firmwareBytes = new byte[SendFirmwareFileTask.OAD_BUFFER_SIZE];

        // Little endian
        firmwareBytes[0] = Utils.loUint16(index);
        firmwareBytes[1] = Utils.hiUint16(index);

        System.arraycopy(mBlockData, index * SendFirmwareFileTask.OAD_BLOCK_SIZE, firmwareBytes, 2,
                SendFirmwareFileTask.OAD_BLOCK_SIZE);

        return firmwareBytes;
    }

    private int getIndex(byte[] data) {
        // Little endian
        return Utils.buildInt(data[1], data[0]);
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // mTask is null only before the first write and after cancel.
        if (mTask != null && mTask.consumeMessage(msg)) {
            return true;
        }

        switch (msg.what) {
            case AbstractBleDevice.MSG_ON_CHARACTERISTIC_CHANGED:
                CharacteristicData data = (CharacteristicData) ((Attachments) msg.obj)
                        .get("attachment.gatt.characteristic.data");
                // Only notifications from the block characteristic are counted; others fall
                // through unconsumed.
                if (BlockCharacteristic.sUuid.equals(data.mCharUuid)) {
                    mCurrentBatch.receiveNotification(data.mValue);

                    // A batch can finish here, before the timeout fires, once the counts in isDone
                    // line up.
                    if (mCurrentBatch.isDone()) {
                        finishCurrentBatch();
                    }

                    return true;
                }
                break;
            // Fires 2 seconds after a batch stops writing, ending it with whatever notifications
            // have arrived.
            case MSG_RECEIVE_NOTIFICATION_OF_ONE_BATCH_TIMEOUT:
                LogExt.d(TAG, "receive MSG_RECEIVE_NOTIFICATION_OF_ONE_BATCH_TIMEOUT");
                finishCurrentBatch();
                return true;
        }

        return false;
    }

    private void finishCurrentBatch() {
        LogExt.d(TAG, "finishCurrentBatch(" + mCurrentBatch.getFinalDesc() + ")");

        // Dropping a pending timeout keeps a stale one from ending the next batch early.
        mDevice.getHandler().removeMessages(MSG_RECEIVE_NOTIFICATION_OF_ONE_BATCH_TIMEOUT);

        // The device may send no notification after the last blocks were written.
        if (mCurrentBatch.mEndIndex == getLastIndex()) {
            LogExt.d(TAG,
                    "the batch reaches the end of blocks data, we need to check some special cases");
            if (mCurrentBatch.isDone()) {
                if (!mCurrentBatch.hasError()) {
                    LogExt.d(TAG, "perfect end, everything is right, no error");
                    // Everything is right, no error
                }
            } else {
                // Example: last batch 2032–2047, all 16 writes echoed and 15 notifications, the
                // last wanting 2047; the device is then taken to have accepted the final block.
                if (!mCurrentBatch.hasError() && mCurrentBatch.allSent()
                        && mCurrentBatch.mNotificationNumber == (mCurrentBatch.getBlockNumber() - 1)) {
                    LogExt.d(TAG,
                            "everything is right except missing the last notification");

                    // Special case that the last batch only has one block
                    if (mCurrentBatch.getBlockNumber() == 1) {
                        LogExt.d(TAG,
                                "the batch only has one block, so no notification received since device reboots immediately after update");
                        // Index lastIndex + 1 puts mCurrentIndex on the last block below, which
                        // completes the task, and reports progress 1.0.
                        mCurrentBatch.setIndexDeviceWants(getLastIndex() + 1);
                    }
                    // Common case, the last notification is missing
                    else if (mCurrentBatch.mIndexDeviceWants == mCurrentBatch.mEndIndex) {
                        LogExt.d(TAG,
                                "there is no last notification, so no notification received since device reboots immediately after update");
                        mCurrentBatch.setIndexDeviceWants(getLastIndex() + 1);
                    }
                }
            }
        }

        // Without any valid notification the whole batch is written again from its start;
        // otherwise writing resumes where the device asked, so wanting 24 in batch 16–31 gives a
        // new batch 24–39.
        int currentFirmwareIndex = mCurrentBatch.mIndexDeviceWants != -1 ? mCurrentBatch.mIndexDeviceWants
                : mCurrentBatch.mStartIndex;
        // Minus one, so that the currentIndex becomes index of last received block
        mCurrentIndex = currentFirmwareIndex - 1;
        LogExt.d(TAG, "currentIndex=" + mCurrentIndex);

        // Reached only when the device asked for lastIndex + 1, directly or through the special
        // cases above.
        if (mCurrentIndex == getLastIndex()) {
            LogExt.w(TAG, "good job, task done");

            mTaskCallback.onDone();
        } else {
            // Here mCurrentIndex is below the last index, so execute starts another batch at
            // mCurrentIndex + 1.
            execute();
        }
    }

    @Override
    public void cancel() {
        mDevice.getHandler().removeMessages(MSG_RECEIVE_NOTIFICATION_OF_ONE_BATCH_TIMEOUT);
        // Clearing mTask also stops consumeMessage from forwarding messages to the cancelled
        // write.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        // The block just written and the value returned with the write response are compared
        // inside Batch.
        byte[] writeData = mTask.getData();
        byte[] writeDataResponse = mTask.getResult().getValue();
        mCurrentBatch.receiveWriteResponse(writeData, writeDataResponse);

        // Writing stops once the batch has an error or every block is sent; only notifications or
        // the timeout can end the batch after that.
        if (!mCurrentBatch.hasError() && mCurrentBatch.getNextIndex() >= 0) {
            // Write the next block of the batch; the batch is finished only after receiving
            // as many notifications as expected.
            executeWriteTask();
        } else {
            // Wait for the remaining notifications of the batch, then finish it anyway.
            int delay = 2000;
            mDevice.getHandler().sendEmptyMessageDelayed(
                    MSG_RECEIVE_NOTIFICATION_OF_ONE_BATCH_TIMEOUT, delay);
        }
    }

    @Override
    public void onError(int reason) {
        // Removes the timeout so it cannot end a batch after the failure has been reported.
        mDevice.getHandler().removeMessages(MSG_RECEIVE_NOTIFICATION_OF_ONE_BATCH_TIMEOUT);
        mTaskCallback.onError(reason);
    }

    /**
     * Progress of one batch over the inclusive range mStartIndex to mEndIndex: the next block to
     * write, counts of write responses and notifications, the highest valid index the device
     * wants, and whether anything went wrong.
     */
    private class Batch {
        private final int mBatchIndex;
        private final int mStartIndex;
        private final int mEndIndex;

        private int mNextIndex;
        /**
         * Counts every write response, matching or not.
         */
        private int mSentNumber;
        /**
         * Stays -1 until a valid notification arrives; after that it only increases.
         */
        private int mIndexDeviceWants = -1;
        /**
         * Counts every notification, including invalid ones, so isDone can compare it with
         * mSentNumber.
         */
        private int mNotificationNumber;

        /**
         * Only ever set to true, so an error lasts for the rest of the batch; each new Batch
         * starts without one.
         */
        private boolean mHasError;

        Batch(int batchIndex, int startIndex, int endIndex) {
            mBatchIndex = batchIndex;
            mStartIndex = startIndex;
            mEndIndex = endIndex;

            mNextIndex = startIndex;
        }

        String getDesc() {
            StringBuffer sb = new StringBuffer("Batch(");
            sb.append(mBatchIndex).append(", ");
            sb.append(mStartIndex).append("[0x").append(Integer.toHexString(mStartIndex))
                    .append("]").append(", ");
            sb.append(mEndIndex).append("[0x").append(Integer.toHexString(mEndIndex)).append("]")
                    .append(", ");
            sb.append("blockNumber=").append(getBlockNumber());
            sb.append(", ");
            sb.append(")");
            return sb.toString();
        }

        String getFinalDesc() {
            StringBuffer sb = new StringBuffer("Batch(");
            sb.append(mBatchIndex).append(", ");
            sb.append(mStartIndex).append("[0x").append(Integer.toHexString(mStartIndex))
                    .append("]").append(", ");
            sb.append(mEndIndex).append("[0x").append(Integer.toHexString(mEndIndex)).append("]")
                    .append(", ");
            sb.append("nextIndex:").append(mNextIndex).append("[0x")
                    .append(Integer.toHexString(mNextIndex)).append("]").append(", ");
            sb.append("sentNumber:").append(mSentNumber).append(", ");
            sb.append("indexDeviceWants:").append(mIndexDeviceWants).append("[0x")
                    .append(Integer.toHexString(mIndexDeviceWants)).append("]").append(", ");
            sb.append("notificationNumber:").append(mNotificationNumber).append(", ");
            sb.append("hasError:").append(mHasError).append(", ");
            sb.append("blockNumber=").append(getBlockNumber());
            sb.append(", ");
            sb.append("successNumber=").append(getSuccessNumber());
            sb.append(", ");
            sb.append(")");
            return sb.toString();
        }

        // Return -1 if all blocks of the batch has been sent
        int getNextIndex() {
            // Example: batch 16–31 returns -1 once mNextIndex has reached 32.
            return mNextIndex > mEndIndex ? -1 : mNextIndex;
        }

        String getNextIndexDesc() {
            return mNextIndex + "[0x" + Integer.toHexString(mNextIndex) + "]";
        }

        boolean hasError() {
            return mHasError;
        }

        private void setHasError(boolean hasError) {
            LogExt.d(TAG, "setHasError(" + hasError + ")");

            mHasError = hasError;
        }

        void setIndexDeviceWants(int indexDeviceWants) {
            // Progress is the wanted index over the total block count; for example 1024 of 2048
            // blocks reports 0.5.
            mIndexDeviceWants = indexDeviceWants;

            // Progress is updated every time indexDeviceWants is set
            mDevice.getListener().onUpdate(mDevice, BleDevice.UpdateType.FIRMWARE_UPDATE_PROGRESS,
                    1.0f * mIndexDeviceWants / mTotalBlockNumber);
        }

        void receiveWriteResponse(byte[] writeData, byte[] writeDataResponse) {

            LogExt.d(
                    TAG,
                    "receiveWriteResponse(" + Utils.toHexString(writeData) + ","
                            + Utils.toHexString(writeDataResponse) + ")");

            // Counted before validation, so isDone compares this count with the notifications even
            // after a failed write.
            mSentNumber++;
            LogExt.d(TAG, "increase sentNumber to " + mSentNumber);

            // The response must echo the written bytes exactly, index included.
            if (!Utils.isSame(writeData, writeDataResponse)) {
                LogExt.w(TAG, "data not same");
                setHasError(true);
                return;
            }

            int writeIndex = getIndex(writeDataResponse);
            // Even an exact echo is rejected if it names a block other than the one expected next.
            if (writeIndex != mNextIndex) {
                LogExt.w(TAG, "index not same, current index is " + mNextIndex
                        + ", received index is " + writeIndex);
                setHasError(true);
                return;
            }

            // Only a verified write moves the batch forward; after a failure mNextIndex stays put.
            mNextIndex++;
            LogExt.d(TAG, "increase nextIndex to " + mNextIndex + "[0x"
                    + Integer.toHexString(mNextIndex) + "]");
        }

        void receiveNotification(byte[] data) {
            LogExt.d(TAG, "receiveNotification(" + Utils.toHexString(data) + ")");

            mNotificationNumber++;
            LogExt.d(TAG, "increase notificationNumber to " + mNotificationNumber);

            // A valid notification holds only the two-byte index the device wants next
            if (data.length != 2) {
                LogExt.w(TAG, "receive invalid notification");
                setHasError(true);
                return;
            }

            int indexDeviceWants = getIndex(data);
            LogExt.d(TAG, "indexDeviceWants=" + indexDeviceWants + "[0x"
                    + Integer.toHexString(indexDeviceWants) + "]");

            // Accepts the start through end + 1; batch 16–31 takes 16 to 32, where 32 means the
            // whole batch arrived.
            if (indexDeviceWants < mStartIndex || indexDeviceWants > mEndIndex + 1) {
                LogExt.w(TAG, "indexDeviceWants is out of (" + mStartIndex + ", " + mEndIndex
                        + ")");
                setHasError(true);
                return;
            }

            // Wanted indices must strictly increase within a batch; a repeat or a step back marks
            // the batch as failed.
            if (indexDeviceWants <= mIndexDeviceWants) {
                if (indexDeviceWants == mIndexDeviceWants) {
                    LogExt.w(TAG, " duplicated indexDeviceWants");
                } else {
                    LogExt.w(TAG, " why indexDeviceWants is smaller than current value "
                            + mIndexDeviceWants);
                }

                setHasError(true);
                return;
            }

            setIndexDeviceWants(indexDeviceWants);
        }

        /**
         * With an error the batch ends once the write responses and notifications are equal in
         * number; without one, both must also equal the block count, 16 and 16 for a full batch.
         */
        boolean isDone() {
            if (hasError()) {
                if (mSentNumber == mNotificationNumber) {
                    return true;
                }
            } else {
                if (mSentNumber == mNotificationNumber
                        && mNotificationNumber == getBlockNumber()) {
                    return true;
                }
            }

            return false;
        }

        int getBlockNumber() {
            // Inclusive range: 2032 to 2047 holds 16 blocks.
            return mEndIndex - mStartIndex + 1;
        }

        boolean allSent() {
            // True once mNextIndex has passed the end, meaning every block of the batch got a
            // verified write response.
            return mNextIndex == mEndIndex + 1;
        }

        int getSuccessNumber() {
            // Blocks confirmed so far in this batch; negative before any valid notification, since
            // mIndexDeviceWants is then -1.
            return mIndexDeviceWants - mStartIndex;
        }

        int getCurrentBlockIndexOfBatch() {
            // Position of the next block within the batch, shown in the log line before each
            // write.
            return mNextIndex - mStartIndex;
        }
    }

    private int getEndIndexOfOneBatch(int startIndex, int blockNumberOfOneBatch, int lastIndex) {
        // Caps the batch at the last block: start 2040 with 16 per batch and last index 2047 gives
        // 2047, not 2055.
        return (startIndex + blockNumberOfOneBatch - 1) <= lastIndex ? (startIndex
                + blockNumberOfOneBatch - 1) : lastIndex;
    }
}
