/*
 * Runs a firmware update as a chain of sub-tasks: it sets the OAD connection parameters, checks
 * the firmware info on the device, then sends the firmware file, taken from a name prefix or a
 * URI. onDone advances by mStep, and device messages are forwarded to the running sub-task. When
 * update logging is on, file logging is switched on for the update and restored on completion,
 * error or cancel, using the state captured in execute.
 */
package com.zalrirel.android.ble.base.device.task;

import android.net.Uri;
import android.os.Message;

import com.zalrirel.android.ble.base.profile.service.oad.IdentifyCharacteristic;
import com.zalrirel.android.util.LogExt;

public class FirmwareUpdateTask extends AbstractCombinedTask {
	private static final String TAG = "FirmwareUpdateTask";
	/**
	 * Static, so logToFile changes this for every later update task and not just the current one.
	 */
	private static boolean UPDATE_LOG_ENABLED = false;
	
	private static final boolean ENABLE_SET_ANDROID_CONNECTION_PRIORITY = false;
	
	private static final int STEP_SET_CONNECTION_PARAMETERS = 0;
	private static final int STEP_SET_ANDROID_CONNECTION_PRIORITY = 1;
	private static final int STEP_CHECK_FIRMWARE = 2;
	private static final int STEP_SEND_FIRMWARE_FILE = 3;
	
	private Uri mFirmwareFileUri;
	private String mNewFirmwareFilePrefix;
	/**
	 * File-logging state before the update; if logging was already on, it is left on afterwards.
	 */
	private boolean mNormalLogEnabled;
	
	public FirmwareUpdateTask(Uri firmwareFileUri) {
		mFirmwareFileUri = firmwareFileUri;
	}
	
	/**
	 * A non-null prefix takes precedence in the send step; otherwise the URI given to the other
	 * constructor is used.
	 */
	public FirmwareUpdateTask(String newFirmwareFilePrefix) {
		mNewFirmwareFilePrefix = newFirmwareFilePrefix;
	}
	
	@Override
	public void execute() {
		mNormalLogEnabled = LogExt.isLogToFileEnabled();
		if (UPDATE_LOG_ENABLED && !mNormalLogEnabled) {
			LogExt.logToFile(true);
		}
		executeTask(new SetOadConnectionParametersTask(), STEP_SET_CONNECTION_PARAMETERS);
	}

	@Override
	public boolean consumeMessage(Message msg) {
		//forward to the current sub task
		return mTask.consumeMessage(msg);
	}
	
	@Override
	public void onDone() {
		switch (mStep) {
		case STEP_SET_CONNECTION_PARAMETERS:
			// No sub-task runs for the connection priority step: mStep is advanced and onDone
			// re-entered, so the chain goes straight on to the firmware check.
			mStep = STEP_SET_ANDROID_CONNECTION_PRIORITY;
			onDone();
			break;
		case STEP_SET_ANDROID_CONNECTION_PRIORITY:
			executeTask(new CheckFirmwareTask(), STEP_CHECK_FIRMWARE);
			break;
		case STEP_CHECK_FIRMWARE:
			// The info from the check step is handed to the sender together with the file source.
			IdentifyCharacteristic.FirmwareInfo firmwareInfo = ((CheckFirmwareTask) mTask).getFirmwareInfo();
			if (mNewFirmwareFilePrefix != null) {
				executeTask(new SendFirmwareFileTask(firmwareInfo, mNewFirmwareFilePrefix), STEP_SEND_FIRMWARE_FILE);
			} else {
				executeTask(new SendFirmwareFileTask(firmwareInfo, mFirmwareFileUri), STEP_SEND_FIRMWARE_FILE);
			}
			break;
		case STEP_SEND_FIRMWARE_FILE:
			if (!mNormalLogEnabled && UPDATE_LOG_ENABLED) {
				LogExt.logToFile(false);
			}
			mTaskCallback.onDone();
			break;
		}
	}
	
	@Override
	public void onError(int error) {
		// Errors end the update; a missing connection control service on the
		// first step is tolerated and treated as done.
		if (mStep == STEP_SET_CONNECTION_PARAMETERS && error == TaskError.WRITE_CONNECTION_CONTROL_REQUEST_SERVICE_NOT_FOUND) {
			LogExt.i(TAG, "fail to set connection parameters because there's no connection control service.");
			// mStep is still STEP_SET_CONNECTION_PARAMETERS here, so the update goes on as if the
			// parameters had been set.
			onDone();
		} else {
			if (!mNormalLogEnabled && UPDATE_LOG_ENABLED) {
				LogExt.logToFile(false);
			}
			mTaskCallback.onError(TaskError.FIRMWARE_UPDATE_FAIL);
		}
	}
	
	@Override
	public void cancel() {
		super.cancel();
		// Logging is restored on cancel as well, matching the done and error paths.
		if (!mNormalLogEnabled && UPDATE_LOG_ENABLED) {
			LogExt.logToFile(false);
		}
	}

	@Override
	protected String getTag() {
		return TAG;
	}
	
	public static boolean isLogToFile() {
		return UPDATE_LOG_ENABLED;
	}
	
	public static void logToFile(boolean enabled) {
		UPDATE_LOG_ENABLED = enabled;
	}
	
}
