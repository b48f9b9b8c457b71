/*
 * Error codes for the OTA update steps, offset from 101200 and extending the W31x task error
 * class. Values run from 101200 for the notification step to 101210 for exiting the bootloader,
 * and 101203 and 101204 are not assigned here.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

public class TaskError extends com.zalrirel.android.ble.service.w31x.task.TaskError {

    private static final int START_INDEX = 101200;

    static final int READ_UPDATE_FILE_FAIL = START_INDEX + 1;

    static final int ENABLE_UPDATE_NOTIFICATION_FAIL = START_INDEX;

    static final int ENTER_BOOTLOADER_FAIL = START_INDEX + 2;

    static final int GET_FLASH_SIZE_FAIL = START_INDEX + 5;

    static final int PROGRAM_ROW_FAIL = START_INDEX + 6;

    static final int SEND_ROW_FAIL = START_INDEX + 7;

    static final int VERIFY_ROW_FAIL = START_INDEX + 8;

    static final int VERIFY_FLASH_FAIL = START_INDEX + 9;

    static final int EXIT_BOOTLOADER_FAIL = START_INDEX + 10;
}
