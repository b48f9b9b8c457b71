/*
 * Error codes for the config tasks, numbered one after another from 100600. The class inherits the
 * general power control task error codes, so both sets of codes can be reached through this class.
 */
package com.zalrirel.android.ble.service.w31x.task;

public class TaskError extends com.zalrirel.android.ble.service.generalpowercontrol.task.TaskError {
    private static final int START_INDEX = 100600;
    public static final int READ_CONFIG_FAIL = START_INDEX;
    public static final int WRITE_CONFIG_FAIL = START_INDEX + 1;
    public static final int SET_INDICATOR_FAIL = START_INDEX + 2;
    public static final int RESET_TILT_FAIL = START_INDEX + 3;
    public static final int SET_TILT_SENSITIVITY_FAIL = START_INDEX + 4;
    public static final int SET_BLUETOOTH_VIA_BUTTON_FAIL = START_INDEX + 5;
    public static final int SET_AUTOMATIC_TIMER_FAIL = START_INDEX + 6;
}
