/*
 * Runs one SetChannelValueTask with start index 0 and a zero-filled byte array of mChannelNumber
 * entries. It then keeps that child's ChannelValueCharacteristic as the result and reports done,
 * and passes a child error straight to the parent callback.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;

public class ShutdownAllModulesTask extends AbstractCombinedTask {
  private static final String TAG = "ShutdownAllModulesTask";

  private static final int STEP_WRITE_CHANNEL_VALUE = 0;

  private int mChannelNumber;

  private ChannelValueCharacteristic mResult;

  public ShutdownAllModulesTask(int channelNumber) {
    mChannelNumber = channelNumber;
  }

  @Override
  public void execute() {
    SetChannelValueTask task = new SetChannelValueTask();
    // A channel count of 4 gives {0,0,0,0}; a negative count throws NegativeArraySizeException
    // here.
    task.setData(0, new byte[mChannelNumber]);

    executeTask(task, STEP_WRITE_CHANNEL_VALUE);
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  public void onDone() {
    mResult = ((SetChannelValueTask) mTask).getResult();
    mTaskCallback.onDone();
  }

  @Override
  public void onError(int error) {
    mTaskCallback.onError(error);
  }

  public ChannelValueCharacteristic getResult() {
    return mResult;
  }
}
