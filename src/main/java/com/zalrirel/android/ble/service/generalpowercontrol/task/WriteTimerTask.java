/*
 * Writes timer data for one index. The constructor or setData keeps the index and raw bytes, and
 * getCharacteristic fills the TimerCharacteristic from the device's power-control service and
 * returns it for writing. getResult then exposes the written characteristic.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.TimerCharacteristic;

public class WriteTimerTask extends AbstractWriteCharacteristicTask {
  private static final String TAG = "WriteTimerTask";

  private int mIndex;
  private byte[] mData;

  public WriteTimerTask(int index, byte[] data) {
    setData(index, data);
  }

  public void setData(int index, byte[] data) {
    mIndex = index;
    mData = data;
  }
  
  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  protected Characteristic getCharacteristic() {
    TimerCharacteristic characteristic = ((TimerCharacteristic) mDevice.getProfile()
        .getService(GeneralPowerControlService.sUuid).getCharacteristic(TimerCharacteristic.sUuid));
    // Unlike the name tasks, the index goes through as an int with no narrowing.
    characteristic.setData(mIndex, mData);
    return characteristic;
  }

  public TimerCharacteristic getResult() {
    return (TimerCharacteristic) mWriteResult;
  }

  @Override
  protected int getTaskError() {
    return TaskError.WRITE_TIMER_FAIL;
  }
}
