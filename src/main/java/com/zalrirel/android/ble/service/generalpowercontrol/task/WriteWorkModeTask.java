/*
 * Takes no input: getCharacteristic fetches the WorkModeCharacteristic from the device's
 * power-control service, fills it through setOtaModeData and returns it for writing, and failures
 * report WRITE_WORK_MODE_FAIL.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import com.zalrirel.android.ble.base.device.task.AbstractWriteCharacteristicTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.WorkModeCharacteristic;

public class WriteWorkModeTask extends AbstractWriteCharacteristicTask {
  private static final String TAG = "WriteWorkModeTask";

  public WriteWorkModeTask() {
    super();
  }

  @Override
  protected String getTag() {
    return TAG;
  }

  @Override
  protected Characteristic getCharacteristic() {
    WorkModeCharacteristic characteristic = ((WorkModeCharacteristic) mDevice.getProfile()
        .getService(GeneralPowerControlService.sUuid).getCharacteristic(WorkModeCharacteristic.sUuid));
    // The written content never depends on caller input, as the class has no fields besides its
    // tag.
    characteristic.setOtaModeData();
    return characteristic;
  }

  @Override
  protected int getTaskError() {
    return TaskError.WRITE_WORK_MODE_FAIL;
  }
}
