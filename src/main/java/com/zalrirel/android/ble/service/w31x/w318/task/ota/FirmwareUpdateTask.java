/*
 * Runs a complete firmware update of a W318 device as a chain of child tasks, each started by
 * executeTask with a step constant that onDone switches on to choose the next one. The chain reads
 * the update file from assets, configures update notifications, enters the bootloader and checks
 * silicon ID and revision, checks the flash row range, programs rows one at a time, verifies the
 * flash and exits the bootloader. mUpdateFileData, set after the read step, supplies the checksum
 * type, header and rows to every later step. Progress goes to listeners as a fraction from 0.02 to
 * 1.0.
 */
package com.zalrirel.android.ble.service.w31x.w318.task.ota;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractCombinedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.task.WriteWorkModeTask;
import com.zalrirel.android.ble.service.w31x.w318.AbstractW318Device;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.EnterBootloaderResponse;
import com.zalrirel.android.ble.service.w31x.w318.task.ota.message.GetFlashSizeResponse;

public class FirmwareUpdateTask extends AbstractCombinedTask {

    private static final String TAG = "FirmwareUpdateTask";

    private static final int STEP_ENTER_OTA_MODE = 0;

    private static final int STEP_READ_UPDATE_FILE = 1;

    /**
     * No step uses the value 2.
     */
    private static final int STEP_ENABLE_UPDATE_NOTIFICATION = 3;

    private static final int STEP_SEND_BOOTLOADER_CMD = 4;

    private static final int STEP_GET_FLASH_SIZE = 5;

    private static final int STEP_PROGRAM_ROW = 6;

    private static final int STEP_VERIFY_FLASH = 7;

    private static final int STEP_EXIT_BOOTLOADER = 8;

    private final String mFirmwareFileName;

    private UpdateFileData mUpdateFileData;

    public FirmwareUpdateTask(String firmwareFileName) {
        mFirmwareFileName = firmwareFileName;
    }

    @Override
    public void execute() {
        // If the device is not yet in OTA mode, only the work-mode write is started. onDone has no
        // case for STEP_ENTER_OTA_MODE and onError does not forward its errors, so the file is
        // read only from an execute call made while the device is already in OTA mode.
        if (((AbstractW318Device) mDevice).getWorkMode() != AbstractPowerControlDevice.MODE_OTA) {
            mDevice.notifyListener(AbstractPowerControlDevice.UpdateType.ENTERING_OTA_MODE, null);
            executeTask(new WriteWorkModeTask(), STEP_ENTER_OTA_MODE);
            return;
        }
        executeTask(new ReadUpdateFileTask(mFirmwareFileName), STEP_READ_UPDATE_FILE);
    }

    @Override
    public void onDone() {
        switch (mStep) {
            case STEP_READ_UPDATE_FILE:
                mDevice.notifyListener(BleDevice.UpdateType.FIRMWARE_UPDATE_PROGRESS, 0.02f);
                // Must be set before any later step, since each one reads the checksum type,
                // header or rows from it.
                mUpdateFileData = ((ReadUpdateFileTask) mTask).getUpdateFileData();
                executeTask(new EnableUpdateNotificationTask(), STEP_ENABLE_UPDATE_NOTIFICATION);
                break;

            case STEP_ENABLE_UPDATE_NOTIFICATION:
                mDevice.notifyListener(BleDevice.UpdateType.FIRMWARE_UPDATE_PROGRESS, 0.04f);
                executeTask(new EnterBootloaderTask(mUpdateFileData.getHeader().getChecksumType()), STEP_SEND_BOOTLOADER_CMD);
                break;
            case STEP_SEND_BOOTLOADER_CMD:
                mDevice.notifyListener(BleDevice.UpdateType.FIRMWARE_UPDATE_PROGRESS, 0.06f);
                EnterBootloaderResponse bootloaderResponse = ((EnterBootloaderTask) mTask).getResponse();
                if (bootloaderResponse == null) {
                    onError(TaskError.ENTER_BOOTLOADER_FAIL);
                    return;
                }
                // The device's silicon ID and revision must both match the header, ignoring case;
                // otherwise the update stops with ENTER_BOOTLOADER_FAIL.
                if (!bootloaderResponse.getSiliconId().equalsIgnoreCase(mUpdateFileData.getHeader().getSiliconId()) ||
                        !bootloaderResponse.getSiliconRev().equalsIgnoreCase(mUpdateFileData.getHeader().getSiliconRev())) {
                    onError(TaskError.ENTER_BOOTLOADER_FAIL);
                    return;
                }
                // Flash size is requested for the array ID of the first row, so the row list must
                // not be empty.
                executeTask(new GetFlashSizeTask(mUpdateFileData.getRowList().get(0).getArrayId(), mUpdateFileData.getHeader().getChecksumType()), STEP_GET_FLASH_SIZE);
                break;

            case STEP_GET_FLASH_SIZE:
                mDevice.notifyListener(BleDevice.UpdateType.FIRMWARE_UPDATE_PROGRESS, 0.08f);
                GetFlashSizeResponse flashSizeResponse = ((GetFlashSizeTask) mTask).getResponse();
                if (flashSizeResponse == null) {
                    onError(TaskError.GET_FLASH_SIZE_FAIL);
                    return;
                }
                // The range the device reports must start exactly at the first row's number and
                // end exactly at the last row's number.
                if (flashSizeResponse.getStartIndex() != mUpdateFileData.getRowList().get(0).getRowNo() ||
                        flashSizeResponse.getEndIndex() != mUpdateFileData.getRowList().get(mUpdateFileData.getRowList().size() - 1).getRowNo()) {
                    onError(TaskError.GET_FLASH_SIZE_FAIL);
                    return;
                }
                executeTask(new ProgramRowTask(0, mUpdateFileData.getRowList().get(0), mUpdateFileData.getHeader().getChecksumType()), STEP_PROGRAM_ROW);
                break;

            case STEP_PROGRAM_ROW:
                int index = ((ProgramRowTask) mTask).getIndex();
                // Rows map to progress from 8% to 98%: with 45 rows, index 0 gives (8 + 1 × 90 /
                // 45) / 100 = 0.10 and index 44 gives 0.98.
                mDevice.notifyListener(BleDevice.UpdateType.FIRMWARE_UPDATE_PROGRESS, (8.0f + (index + 1) * 90.0f / mUpdateFileData.getRowList().size()) / 100.f);
                // The finished row's index picks the next row; after the last row the whole flash
                // is verified.
                if (index < mUpdateFileData.getRowList().size() - 1) {
                    executeTask(new ProgramRowTask(index + 1, mUpdateFileData.getRowList().get(index + 1), mUpdateFileData.getHeader().getChecksumType()), STEP_PROGRAM_ROW);
                    break;
                }
                executeTask(new VerifyFlashTask(mUpdateFileData.getHeader().getChecksumType()), STEP_VERIFY_FLASH);
                break;
            case STEP_VERIFY_FLASH:
                mDevice.notifyListener(BleDevice.UpdateType.FIRMWARE_UPDATE_PROGRESS, 1.0f);
                if (((VerifyFlashTask) mTask).getResponse() == null) {
                    onError(TaskError.VERIFY_FLASH_FAIL);
                    return;
                }

                executeTask(new ExitBootloaderTask(mUpdateFileData.getHeader().getChecksumType()), STEP_EXIT_BOOTLOADER);
                break;

            case STEP_EXIT_BOOTLOADER:
                mTaskCallback.onDone();
            default:
                break;
        }
    }

    @Override
    public void onError(int error) {
        // Errors are forwarded for every step except the work-mode write.
        if (mStep != STEP_ENTER_OTA_MODE) {
            mTaskCallback.onError(error);
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
