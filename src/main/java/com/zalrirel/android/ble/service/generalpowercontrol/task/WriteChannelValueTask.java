/*
 * Writes a run of channel values beginning at mStartIndex into the power-control service's
 * ChannelValueCharacteristic. Only classes in this package can construct it, and it has no result
 * accessor of its own.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;

public class WriteChannelValueTask extends AbstractWriteCharacteristicTask {
  private static final String TAG = "WriteChannelValueTask";

  private enum WriteType {
    SET,
  }

  private final int mStartIndex;
  private final byte[] mData;
  /**
   * Fixed to SET, the only WriteType, so the switch below always takes the SET branch.
   */
  private final WriteType mType = WriteType.SET;

  WriteChannelValueTask(int startIndex, byte[] data) {
    super();
    mStartIndex = startIndex;
    mData = data;
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  protected Characteristic getCharacteristic() {
    ChannelValueCharacteristic characteristic = ((ChannelValueCharacteristic) mDevice.getProfile()
        .getService(GeneralPowerControlService.sUuid).getCharacteristic(ChannelValueCharacteristic.sUuid));

    switch (mType) {
    case SET:
      // The start index is narrowed to short; 70000 would become 4464.
      characteristic.setData((short) mStartIndex, mData);
      break;
    default:
      // Reached only if another WriteType is added without a matching case.
      throw new RuntimeException();
    }

    return characteristic;
  }

  @Override
  protected int getTaskError() {
    return 0;
  }
}
