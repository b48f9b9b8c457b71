/*
 * Writes a preset name. The constructor or setData stores the index and name, and
 * getCharacteristic fills the PresetNameCharacteristic from the device's power-control service and
 * returns it for writing. getResult then exposes the written characteristic.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetNameCharacteristic;

public class WritePresetNameTask extends AbstractWriteCharacteristicTask {
  private static final String TAG = "WritePresetNameTask";

  private int mIndex;
  private String mName;

  public WritePresetNameTask(int index, String name) {
    setData(index, name);
  }

  /**
   * Can replace both fields after construction; only the values present when getCharacteristic
   * runs are written.
   */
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
    PresetNameCharacteristic characteristic = ((PresetNameCharacteristic) mDevice.getProfile()
        .getService(GeneralPowerControlService.sUuid).getCharacteristic(PresetNameCharacteristic.sUuid));
    // The index is narrowed to short, so 40000 becomes -25536.
    characteristic.setData((short) mIndex, mName);
    return characteristic;
  }

  public PresetNameCharacteristic getResult() {
    return (PresetNameCharacteristic) mWriteResult;
  }

  @Override
  protected int getTaskError() {
    return TaskError.WRITE_PRESET_NAME_FAIL;
  }
}
