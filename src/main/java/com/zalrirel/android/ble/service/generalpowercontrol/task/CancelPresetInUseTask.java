/*
 * Shuts down every module for the given channel count, then reads the channel values back and
 * returns them as raw bytes. execute starts the shutdown. onDone, switching on mStep, launches the
 * read once the shutdown finishes. After the read it stores the read characteristic's value bytes
 * and reports done. setData supplies the channel count and must precede execute.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;

public class CancelPresetInUseTask extends AbstractCombinedTask {

    private static final String TAG = "CancelPresetInUseTask";

    private static final int STEP_SHUT_DOWN_ALL = 0;
    private static final int STEP_READ_CHANNEL_VALUE = 1;

    private int mChannelNumber;
    /**
     * Raw bytes of the read-back characteristic; null until the read step completes.
     */
    private byte[] mResult;

    public void setData(int channelNumber) {
        mChannelNumber = channelNumber;
    }

    @Override
    public void execute() {
        executeTask(new ShutdownAllModulesTask(mChannelNumber), STEP_SHUT_DOWN_ALL);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_SHUT_DOWN_ALL: {
                GetChannelValueTask getChannelValueTask = new GetChannelValueTask();
                // Same read bounds as the other tasks: 0 and mChannelNumber - 1, for example 0 and
                // 3 for four channels.
                getChannelValueTask.setData(0, mChannelNumber - 1);
                executeTask(getChannelValueTask, STEP_READ_CHANNEL_VALUE);
                break;
            }
            case STEP_READ_CHANNEL_VALUE: {
                // Keeps the characteristic's byte value rather than the characteristic object
                // itself.
                mResult = ((GetChannelValueTask)mTask).getResult().getValue();

                mTaskCallback.onDone();
                break;
            }
        }
    }

    @Override
    public void onError(int error) {
        mTaskCallback.onError(error);
    }

    public byte[] getResult() {
        return mResult;
    }
}
