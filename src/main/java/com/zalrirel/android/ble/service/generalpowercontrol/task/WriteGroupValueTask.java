/*
 * Writes a group value whose bytes are encoded once, when data is set, on a separate
 * GroupValueCharacteristic. getCharacteristic copies those bytes into the characteristic taken
 * from the device's power-control service. Either raw bytes or a single int can be encoded, and
 * ValueType decides whether the int is a preset index to apply or a plain value.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GroupValueCharacteristic;

public class WriteGroupValueTask extends AbstractWriteCharacteristicTask {
  private static final String TAG = "WriteGroupValueTask";

  private int mIndex;
  private byte[] mValue;

  public WriteGroupValueTask(int index, byte[] value) {
    setData(index, value);
  }

  public WriteGroupValueTask(int index, int value, ValueType type) {
    setData(index, value, type);
  }

  public void setData(int index, byte[] value) {
    mIndex = index;
    GroupValueCharacteristic characteristic = new GroupValueCharacteristic();
    // The index is narrowed to byte, so 200 is encoded as -56, while getIndex still returns 200.
    characteristic.setData((byte) index, value);
    mValue = characteristic.getValue();
  }
  
  /**
   * Private, so callers choose a ValueType only through the constructor.
   */
  private void setData(int index, int value, ValueType type) {
    mIndex = index;
    switch (type) {
    case PRESET_INDEX:
      GroupValueCharacteristic characteristic1 = new GroupValueCharacteristic();
      // Both index and value are narrowed to byte here, as in the VALUE branch.
      characteristic1.setApplyData((byte) index, (byte) value);
      mValue = characteristic1.getValue();
      break;
    case VALUE:
      GroupValueCharacteristic characteristic2 = new GroupValueCharacteristic();
      characteristic2.setData((byte) index, (byte) value);
      mValue = characteristic2.getValue();
      break;
    default:
    }
  }

  @Override
  protected Characteristic getCharacteristic() {
    GroupValueCharacteristic characteristic = ((GroupValueCharacteristic) mDevice.getProfile()
        .getService(GeneralPowerControlService.sUuid).getCharacteristic(GroupValueCharacteristic.sUuid));
    // setValue replaces the fetched characteristic's bytes with those encoded in setData.
    characteristic.setValue(mValue);
    return characteristic;
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  public int getIndex() {
    return mIndex;
  }

  public GroupValueCharacteristic getResult() {
    return (GroupValueCharacteristic) mWriteResult;
  }

  @Override
  protected int getTaskError() {
    return TaskError.WRITE_GROUP_VALUE_FAIL;
  }

  public enum ValueType {
    PRESET_INDEX, VALUE
  }
}
