/*
 * Writes one timer with a WriteTimerTask, then reads the same timer index back with a
 * GetTimerValueTask, so the caller gets the value the device holds after the change. The step
 * number passed with each child task tells onDone which stage has just finished. An error from
 * either child goes straight to the caller and ends the sequence.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.TimerCharacteristic;

/**
 * 改变计时器设置并返回改变后的值。修改完成后读取一下计时器，看看状态是不是对的。
 */
public class ChangeTimerTask extends AbstractCombinedTask {
    private static final String TAG = "ChangeTimerTask";
    private static final int //
        STEP_WRITE_TIMER = 0, //
        STEP_READ_TIMER = 1;

    /**
     * Must be set through setData before execute, because both the write and the read-back take
     * the timer index from it.
     */
    private AbstractPowerControlDevice.TimerChange mChange;
    private TimerCharacteristic mResult;

    @Override
    protected String getTag() {
        return TAG;
    }

    public void setData(AbstractPowerControlDevice.TimerChange change) {
        mChange = change;
    }

    @Override
    public void execute() {
        executeTask(new WriteTimerTask(mChange.mTimer.getIndex(), mChange.mTimer.getBytes()), STEP_WRITE_TIMER);
    }

    @Override
    public void onDone() {
        switch (mStep) {
        case STEP_WRITE_TIMER:
            executeTask(new GetTimerValueTask(mChange.mTimer.getIndex()), STEP_READ_TIMER);
            break;
        case STEP_READ_TIMER:
            // The read-back value is stored before the caller is told it is done, so getResult
            // returns null until this point.
            mResult = ((GetTimerValueTask) mTask).getResult();
            mTaskCallback.onDone();
            break;
        default:
            break;
        }
    }

    @Override
    public void onError(int error) {
        mTaskCallback.onError(error);
    }

    public TimerCharacteristic getResult() {
        return mResult;
    }
}
