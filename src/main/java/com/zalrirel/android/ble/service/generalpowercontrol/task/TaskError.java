/*
 * Declares the failure codes that this package's tasks return from getTaskError. It extends the
 * password TaskError, so that class's public constants are also reachable through this class name.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

public class TaskError extends com.zalrirel.android.ble.base.device.password.task.TaskError {
  // Generate new error constants directly after the previous one.
  private static final int START_INDEX = 100200;

  /**
   * The codes form one chain from 100200, each one greater than the one before. So
   * ENABLE_POWER_CONTROL_NOTIFICATION_FAIL is 100201, and WRITE_WORK_MODE_FAIL, the 22nd code, is
   * 100221.
   */
  public static final int READ_BASIC_INFORMATION_FAIL = START_INDEX;

  /**
   * Inserting a constant mid-chain shifts every later code. Because these are compile-time
   * constants copied into callers, dependent classes must be recompiled to see new values.
   */
  public static final int ENABLE_POWER_CONTROL_NOTIFICATION_FAIL = READ_BASIC_INFORMATION_FAIL + 1;

  public static final int GET_CHANNEL_VALUE_FAIL = ENABLE_POWER_CONTROL_NOTIFICATION_FAIL + 1;

  public static final int WRITE_CHANNEL_VALUE_FAIL = GET_CHANNEL_VALUE_FAIL + 1;

  public static final int WRITE_PRESET_VALUE_FAIL = WRITE_CHANNEL_VALUE_FAIL + 1;

  public static final int GET_PRESET_VALUE_FAIL = WRITE_PRESET_VALUE_FAIL + 1;

  public static final int WRITE_CHANNEL_NAME_FAIL = GET_PRESET_VALUE_FAIL + 1;

  public static final int GET_CHANNEL_NAME_FAIL = WRITE_CHANNEL_NAME_FAIL + 1;

  public static final int GET_GROUP_VALUE_FAIL = GET_CHANNEL_NAME_FAIL + 1;

  public static final int WRITE_GROUP_VALUE_FAIL = GET_GROUP_VALUE_FAIL + 1;

  public static final int GET_PRESET_SETUP_STATE_FAIL = WRITE_GROUP_VALUE_FAIL + 1;

  public static final int GET_PRESET_IN_USE_FAIL = GET_PRESET_SETUP_STATE_FAIL + 1;

  public static final int GET_TIMER_FAIL = GET_PRESET_IN_USE_FAIL + 1;

  public static final int GET_PRESET_NAME_FAIL = GET_TIMER_FAIL + 1;

  public static final int GET_GROUP_NAME_FAIL = GET_PRESET_NAME_FAIL + 1;

  public static final int WRITE_PRESET_NAME_FAIL = GET_GROUP_NAME_FAIL + 1;

  public static final int WRITE_TIMER_FAIL = WRITE_PRESET_NAME_FAIL + 1;

  public static final int GET_SENSOR_DATA_FAIL = WRITE_TIMER_FAIL + 1;

  public static final int SET_COLOR_LED_BRIGHTNESS_FAIL = GET_SENSOR_DATA_FAIL + 1;

  public static final int SET_COLOR_LED_BRIGHTNESS_FAIL_SINCE_INVALID_CHANGE =
      SET_COLOR_LED_BRIGHTNESS_FAIL + 1;

  public static final int READ_WORK_MODE_FAIL = SET_COLOR_LED_BRIGHTNESS_FAIL_SINCE_INVALID_CHANGE + 1;

  /**
   * The next new code should be WRITE_WORK_MODE_FAIL + 1.
   */
  public static final int WRITE_WORK_MODE_FAIL = READ_WORK_MODE_FAIL + 1;
}
