/*
 * Heater error codes built as consecutive offsets from one base value; the class extends the
 * password TaskError, so heater tasks can reach both sets through one name.
 */
package com.zalrirel.android.ble.service.heater.task;

public class TaskError extends com.zalrirel.android.ble.base.device.password.task.TaskError {

    /**
     * Codes run from READ_POWER_FAIL = 100700 to RESET_TILT_FAIL = 100710; a new code would take
     * START_INDEX + 11, that is 100711.
     */
    private static final int START_INDEX = 100700;

    public static final int READ_POWER_FAIL = START_INDEX;
    public static final int READ_OFF_TIME_FAIL = START_INDEX + 1;
    public static final int READ_TILT_SENSITIVITY_FAIL = START_INDEX + 2;
    public static final int ENABLE_TILT_NOTIFICATION_FAIL = START_INDEX + 3;
    public static final int WRITE_POWER_FAIL = START_INDEX + 4;
    public static final int WRITE_OFF_TIME_FAIL = START_INDEX + 5;
    public static final int WRITE_TILT_SENSITIVITY_FAIL = START_INDEX + 6;
    public static final int SET_INDICATOR_FAIL = START_INDEX + 7;
    public static final int READ_SHAKE_FAIL = START_INDEX + 8;
    public static final int SET_SWING_FAIL = START_INDEX + 9;
    public static final int RESET_TILT_FAIL = START_INDEX + 10;
}
