/*
 * Writes a channel name. setData stores the index and name, and getCharacteristic fills the
 * ChannelNameCharacteristic taken from the device's power-control service and returns it for
 * writing. getResult then exposes the written characteristic.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelNameCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;

public class WriteChannelNameTask extends AbstractWriteCharacteristicTask {
  private static final String TAG = "WriteChannelNameTask";

  private int mIndex;
  private String mName;

  public void setData(int index, String name) {
    mIndex = index;
    mName = name;
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  protected Characteristic getCharacteristic() {
    ChannelNameCharacteristic characteristic = ((ChannelNameCharacteristic) mDevice.getProfile()
        .getService(GeneralPowerControlService.sUuid).getCharacteristic(ChannelNameCharacteristic.sUuid));
    // The index is narrowed to short, so values above 32767 wrap; 32768 becomes -32768.
    characteristic.setData((short) mIndex, mName);
    return characteristic;
  }

  public ChannelNameCharacteristic getResult() {
    return (ChannelNameCharacteristic) mWriteResult;
  }

  @Override
  protected int getTaskError() {
    return TaskError.WRITE_CHANNEL_NAME_FAIL;
  }
}
