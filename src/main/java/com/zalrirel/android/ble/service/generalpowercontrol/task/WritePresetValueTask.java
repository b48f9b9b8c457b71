/*
 * Performs one of three writes on the power-control PresetValueCharacteristic: SAVE and APPLY
 * carry only a preset index, and SET carries an index with a value. The chosen Type and data are
 * held in fields and encoded only when getCharacteristic is called. getResult returns the written
 * characteristic.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetValueCharacteristic;

public class WritePresetValueTask extends AbstractWriteCharacteristicTask {
  private static final String TAG = "WritePresetValueTask";

  private Type mType;
  private int mIndex;
  private byte[] mValue;

  public static enum Type {
    SAVE, APPLY, SET
  }

  public WritePresetValueTask(Type type, int index) {
    setData(type, index);
  }

  public WritePresetValueTask(int index, byte[] value) {
    setData(index, value);
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  /**
   * Leaves mValue as it was, so SET chosen here uses whatever value was set before, which is null
   * on a fresh instance.
   */
  public void setData(Type type, int index) {
    mType = type;
    mIndex = index;
  }

  public void setData(int index, byte[] value) {
    mType = Type.SET;
    mIndex = index;
    mValue = value;
  }

  @Override
  protected Characteristic getCharacteristic() {
    PresetValueCharacteristic characteristic = ((PresetValueCharacteristic) mDevice.getProfile()
        .getService(GeneralPowerControlService.sUuid).getCharacteristic(PresetValueCharacteristic.sUuid));
    switch (mType) {
    case SAVE:
      // SAVE and APPLY narrow the index to byte, so 130 becomes -126, while SET passes the full
      // int.
      characteristic.setSaveData((byte) mIndex);
      break;
    case APPLY:
      characteristic.setApplyData((byte) mIndex);
      break;
    case SET:
      characteristic.setData(mIndex, mValue);
      break;
    default:
    }

    return characteristic;
  }

  public PresetValueCharacteristic getResult() {
    return (PresetValueCharacteristic) mWriteResult;
  }

  @Override
  protected int getTaskError() {
    return TaskError.WRITE_PRESET_VALUE_FAIL;
  }
}
