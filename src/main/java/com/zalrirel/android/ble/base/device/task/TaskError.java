/*
 * Defines the integer codes that tasks report on failure, one for each failing step such as
 * bonding, connecting, reading revisions, writing OAD data, or requesting MTU or connection
 * priority, laid out as one contiguous block counting up from START_INDEX.
 */
package com.zalrirel.android.ble.base.device.task;

public class TaskError {
    /**
     * This is the base of the block. REMOVE_BOND_FAIL is 100000 and
     * REQUEST_CONNECTION_PRIORITY_FAIL is 100021, which gives 22 codes, none below 100000.
     */
    private static final int START_INDEX = 100000;
    public static final int REMOVE_BOND_FAIL = START_INDEX;
    public static final int DISCONNECT_FAIL = START_INDEX + 1;
    public static final int CONNECT_FAIL = START_INDEX + 2;
    public static final int CREATE_BOND_FAIL = START_INDEX + 3;
    public static final int DISCOVER_SERVICES_ERROR = START_INDEX + 4;
    public static final int READ_SOFTWARE_REVISION_FAIL = START_INDEX + 5;
    public static final int READ_RSSI_FAIL = START_INDEX + 6;
    public static final int WRITE_OAD_IDENTIFY_FAIL = START_INDEX + 7;
    public static final int WRITE_CONNECTION_CONTROL_REQUEST_FAIL = START_INDEX + 8;
    public static final int WRITE_CONNECTION_CONTROL_REQUEST_SERVICE_NOT_FOUND = START_INDEX + 9;
    public static final int ENABLE_OAD_IDENTIFY_NOTIFICATION_FAIL = START_INDEX + 10;
    public static final int DISABLE_OAD_IDENTIFY_NOTIFICATION_FAIL = START_INDEX + 11;
    public static final int ENABLE_OAD_BLOCK_NOTIFICATION_FAIL = START_INDEX + 12;
    public static final int WRITE_OAD_BLOCK_FAIL = START_INDEX + 13;
    public static final int READ_HARDWARE_REVISION_FAIL = START_INDEX + 14;
    public static final int SERVICE_COMPATIBILITY_ERROR = START_INDEX + 15;
    public static final int READ_FIRMWARE_REVISION_FAIL = START_INDEX + 16;
    public static final int CREATE_BOND_REQUEST_FAIL = START_INDEX + 17;
    public static final int LOAD_FIRMWARE_FILE_ERROR = START_INDEX + 18;
    public static final int FIRMWARE_UPDATE_FAIL = START_INDEX + 19;
    public static final int REQUEST_MTU_FAIL = START_INDEX + 20;
    /**
     * A new code takes START_INDEX + 22. Reusing an offset would make two failures share one value
     * in handleTaskOnError.
     */
    public static final int REQUEST_CONNECTION_PRIORITY_FAIL = START_INDEX + 21;
}
