/*
 * Holds a single-byte work mode. parse keeps only the lowest bit of that byte, and setOtaModeData
 * builds the one-byte outgoing value 0x01.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.UUID;

/**
 * 작업 모드
 */
public class WorkModeCharacteristic extends AbstractCharacteristic {

	/**
	 * 특성 UUID
	 */
	public static final UUID sUuid = UUID.fromString("00008e0c-a37d-e411-bedb-50ed7800a5a5");

	private static final String TAG = "WorkModeCharacteristic";


	/**
	 * 작업 모드
	 */
	private int mWorkMode = -1;

	public WorkModeCharacteristic() {
		super();
	}

	@Override
	public UUID getUuid() {
		return sUuid;
	}

	@Override
	protected void parse() {
		// Any length other than exactly one byte is rejected, leaving the previous mode unchanged.
		if ((mValue == null) || (mValue.length != 1)) {
			LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
			return;
		}

		// 작업 모드
		setWorkMode(mValue[0] & 0x01);
	}

	/**
	 * Returns -1 until a valid byte has been parsed, and 0 or 1 after that. For example, 0x03 &
	 * 0x01 gives 1.
	 */
	public int getWorkMode() {
		return mWorkMode;
	}

	/**
	 * 작업 모드를 설정합니다
	 * @param workMode
	 */
	private void setWorkMode(int workMode) {
		this.mWorkMode = workMode;
	}

	/**
	 * 업그레이드 모드로 전환
	 */
	public void setOtaModeData() {
		mValue = new byte[1];

		// This is the same value that parse would read back as mode 1.
		mValue[0] = 0x01;
	}
}
