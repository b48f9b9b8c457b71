/*
 * Holds the integer error codes used by the password tasks, each one START_INDEX plus a fixed
 * offset. The general task codes are inherited from the base TaskError class, so both sets can be
 * reached through this one class name.
 */
package com.zalrirel.android.ble.base.device.password.task;

public class TaskError extends com.zalrirel.android.ble.base.device.task.TaskError {
    /**
     * Private, so callers compare against the named constants instead of computing offsets; for
     * example, SET_PASSWORD_FAIL is 100100 + 14 = 100114.
     */
    private static final int START_INDEX = 100100;

    /**
     * Each offset below is used only once, so no two constants in this class share a value.
     */
    public static final int READ_FEATURE_STATE_FAIL = START_INDEX;
    public static final int READ_ADMIN_PASSWORD_FAIL = START_INDEX + 1;
    public static final int READ_SUPER_PASSWORD_FAIL = START_INDEX + 2;
    public static final int WRITE_ADMIN_PASSWORD_FAIL = START_INDEX + 3;
    public static final int WRITE_SUPER_PASSWORD_FAIL = START_INDEX + 4;
    public static final int WRITE_NAME_FAIL = START_INDEX + 5;
    public static final int CREATE_PASSWORD_FAIL = START_INDEX + 6;
    public static final int CREATE_PASSWORD_FAIL_PARTIALLY = START_INDEX + 7;
    public static final int VERIFY_PASSWORD_FAIL = START_INDEX + 8;
    public static final int VERIFY_PASSWORD_OLD_PASSWORD_ERROR = START_INDEX + 9;
    public static final int CHANGE_PASSWORD_FAIL = START_INDEX + 10;
    public static final int CHANGE_PASSWORD_FAIL_PARTIALLY = START_INDEX + 12;
    public static final int CHANGE_PASSWORD_OLD_PASSWORD_ERROR = START_INDEX + 13;
    /**
     * The set-password tasks report this code and the partial one below; CreateSuperPasswordTask
     * renames them to CREATE_PASSWORD_FAIL and CREATE_PASSWORD_FAIL_PARTIALLY.
     */
    public static final int SET_PASSWORD_FAIL = START_INDEX + 14;
    public static final int SET_PASSWORD_FAIL_PARTIALLY = START_INDEX + 15;
    public static final int CHECK_FEATURE_STATE_FAIL = START_INDEX + 16;
    public static final int CHECK_PASSWORD_FAIL = START_INDEX + 17;
    public static final int READ_NAME_FAIL = START_INDEX + 18;
    public static final int WRITE_FACTORY_COMMAND_FAIL = START_INDEX + 19;
    public static final int CLOSE_ENGINEER_MODE_FAIL = START_INDEX + 21;
    /**
     * The security-level tasks report this for every failure, whatever the child's own code was.
     */
    public static final int SET_SECURITY_LEVEL_FAIL = START_INDEX + 22;
    public static final int CREATE_BOND_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL = START_INDEX + 23;
    public static final int CHANGE_PASSWORD_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL = START_INDEX + 24;
    public static final int CHANGE_PASSWORD_FAIL_BECAUSE_CREATE_BOND_FAIL = START_INDEX + 25;
    public static final int READ_TIMEOUT_BUT_REQUEST_REDUCE_SECURITY_LEVEL = START_INDEX + 26;
}
