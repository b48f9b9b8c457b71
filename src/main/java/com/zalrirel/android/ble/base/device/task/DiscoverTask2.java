/*
 * Discovers the device's GATT services, then reads the hardware, firmware and software revision
 * strings from the Device Information service one after another. Each sub-task's onDone moves
 * mStep to the next step. Once all three strings are read, the device profile judges compatibility
 * from the connector and the three revisions. A missing service, a failed read or an incompatible
 * result allows one retry that refreshes the BLE cache and rediscovers, while a failed discovery
 * ends the task at once.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.profile.service.deviceformation.DeviceInformationService;
import com.zalrirel.android.util.LogExt;

public class DiscoverTask2 extends AbstractCombinedTask {
	private static final String TAG = "DiscoverTask2";
	
	private static final int STEP_DISCOVER                   = 0;
	private static final int STEP_READ_HARDWARE_REVISION     = 1;
	private static final int STEP_READ_FIRMWARE_REVISION     = 2;
	private static final int STEP_READ_SOFTWARE_REVISION     = 3;
	
	/**
	 * Set on the first retry, so the cache-refresh path runs at most once per task.
	 */
	private boolean mIsRetry;
	
	private String mHardwareRevision;
	private String mFirmwareRevision;
	private String mSoftwareRevision;
	
	@Override
	public void execute() {
		executeTask(new DiscoverTask(), STEP_DISCOVER);
	}
	
	@Override
	public void onDone() {
		switch (mStep) {
		case STEP_DISCOVER:
			// Without the Device Information service none of the revision reads can run, so the
			// retry path is taken instead.
			if (mDevice.getConnector().getService(DeviceInformationService.sUuid) != null) {
				executeTask(new ReadHardwareRevisionTask(), STEP_READ_HARDWARE_REVISION);
			} else {
				tryAgainIfNeed();
			}
			break;
		case STEP_READ_HARDWARE_REVISION:
			mHardwareRevision = ((ReadHardwareRevisionTask) mTask).getResult().getHardwareRevision();
			executeTask(new ReadFirmwareRevisionTask(), STEP_READ_FIRMWARE_REVISION);
			break;
		case STEP_READ_FIRMWARE_REVISION:
			mFirmwareRevision = ((ReadFirmwareRevisionTask) mTask).getResult().getFirmwareRevision();
			executeTask(new ReadSoftwareRevisionTask(), STEP_READ_SOFTWARE_REVISION);
			break;
		case STEP_READ_SOFTWARE_REVISION:
			mSoftwareRevision = ((ReadSoftwareRevisionTask) mTask).getResult().getSoftwareRevision();
			// Revisions from a previous pass are overwritten by each read step, so the profile
			// always sees the values from the latest discovery.
			if (mDevice.getProfile().isCompatible(mDevice.getConnector(), mHardwareRevision, mFirmwareRevision, mSoftwareRevision)) {
				mTaskCallback.onDone();
			} else {
				tryAgainIfNeed();
			}
			break;
		}
	}
	
	/**
	 * The first call refreshes the cache and restarts at STEP_DISCOVER. A second call, or a
	 * refresh that returns false, ends with SERVICE_COMPATIBILITY_ERROR.
	 */
	private void tryAgainIfNeed() {
		LogExt.w(TAG, "incompatible device(harware revision=" + mHardwareRevision + ", firmware revision=" + mFirmwareRevision + ", software revision=" + mSoftwareRevision + ")");
		if (mIsRetry) {
			mTaskCallback.onError(TaskError.SERVICE_COMPATIBILITY_ERROR);
		} else {
			LogExt.d(TAG, "try to refresh ble cache");
			mIsRetry = true;
			if (mDevice.getConnector().refreshDeviceCache()) {
				LogExt.d(TAG, "refresh ble cache done");
				executeTask(new DiscoverTask(), STEP_DISCOVER);
			} else {
				LogExt.d(TAG, "refresh ble cache failure");
				mTaskCallback.onError(TaskError.SERVICE_COMPATIBILITY_ERROR);
			}
		}
	}
	
	@Override
	public void onError(int error) {
		switch (mStep) {
		case STEP_READ_HARDWARE_REVISION:
		case STEP_READ_FIRMWARE_REVISION:
		case STEP_READ_SOFTWARE_REVISION:
			tryAgainIfNeed();
			break;
		case STEP_DISCOVER:
		default:
			mTaskCallback.onError(TaskError.DISCOVER_SERVICES_ERROR);
			break;
		}
	}
	
	/**
	 * Null until the hardware read step has completed.
	 */
	public String getHardwareRevision() {
		return mHardwareRevision;
	}
	
	public String getFirmwareRevision() {
		return mFirmwareRevision;
	}
	
	public String getSoftwareRevision() {
		return mSoftwareRevision;
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
}
