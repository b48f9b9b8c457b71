/*
 * Writes a batch of preset values one at a time, each through its own WritePresetValueTask child,
 * in ascending key order of the SparseArray. Each child completion records the echoed index and
 * value in mResult and starts the next entry. When the entries run out, the parent callback gets
 * onDone, and a child error is forwarded instead of continuing the chain.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetValueCharacteristic;

public class SetPresetValuesTask extends AbstractCombinedTask {
  private static final String TAG = "SetPresetValuesTask";

  private static final int STEP_WRITE = 0;
  /**
   * Must be set through setData before execute, otherwise size() is called on null.
   */
  private SparseArray<byte[]> mValues;
  private SparseArray<byte[]> mResult = new SparseArray<byte[]>();
  /**
   * Position in mValues of the entry being written; it is never reset, so an instance runs its
   * batch once.
   */
  private int mCurrentIndex;

  public void setData(SparseArray<byte[]> values) {
    mValues = values;
  }

  @Override
  public void execute() {
    boolean isExecuted = executeNextTask();
    // An empty input array finishes at once without any write.
    if (!isExecuted) {
      mTaskCallback.onDone();
    }
  }

  private boolean executeNextTask() {
    boolean isExecuted = false;
    if (mCurrentIndex < mValues.size()) {
      executeTask(new WritePresetValueTask(
          mValues.keyAt(mCurrentIndex), mValues.valueAt(mCurrentIndex)), STEP_WRITE);

      isExecuted = true;
    } else {
      isExecuted = false;
    }

    return isExecuted;
  }

  @Override
  public void onDone() {
    PresetValueCharacteristic presetValueCharacteristic = ((WritePresetValueTask) mTask).getResult();
    // Results are keyed by the index reported in the written characteristic, not by the input key.
    mResult.put(presetValueCharacteristic.getIndex(), presetValueCharacteristic.getPresetValue());
    ++mCurrentIndex;

    boolean isExecuted = executeNextTask();
    if (!isExecuted) {
      mTaskCallback.onDone();
    }
  }

  @Override
  public void onError(int error) {
    mTaskCallback.onError(error);
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  public SparseArray<byte[]> getResult() {
    return mResult;
  }
}
