package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.UUID;

/**
 * 센서
 */
public class SensorCharacteristic extends AbstractCharacteristic {

	/**
	 * 특성 UUID
	 */
	public static final UUID sUuid = UUID.fromString("00008e0b-a37d-e411-bedb-50ed7800a5a5");

	private static final String TAG = "SensorCharacteristic";


	/**
	 * 시작 인덱스
	 */
	private int mStartIndex = -1;

	/**
	 * 끝 인덱스
	 */
	private int mEndIndex = -1;


	public SensorCharacteristic() {
		super();
	}

	public SensorCharacteristic(byte[] value) {
		super();

		setValue(value);
	}

	@Override
	public UUID getUuid() {
		return sUuid;
	}

	@Override
	protected void parse() {
		// Accepts exactly two bytes (start and end only) or three or more bytes that carry data;
		// one byte is rejected.
		if ((mValue == null) || ((mValue.length != 2) && (mValue.length < 3))) {
			LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
			return;
		}

		// 첫 번째 데이터 인식
		byte startIndex = mValue[0];

		// 두 번째 데이터 식별
		byte endindex = mValue[1];

		// 데이터 검사
		if ((mValue.length != 2) && (mValue.length != (endindex - startIndex + 3))) {
			LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
			return;
		}

		// 대응 유닛 식별자를 설정한다
		setStartIndex(startIndex);
		setEndIndex(endindex);
	}

	/**
	 * @return 시작 인덱스 반환
	 */
	public int getStartIndex() {
		return mStartIndex;
	}

	/**
	 * 시작 인덱스를 설정한다
	 * @param startIndex 시작 인덱스
	 */
	private void setStartIndex(int startIndex) {
		this.mStartIndex = startIndex;
	}

	/**
	 * @return 끝 인덱스 반환
	 */
	public int getEndIndex() {
		return mEndIndex;
	}

	/**
	 * 끝 인덱스를 설정한다
	 * @param endIndex 끝 인덱스
	 */
	private void setEndIndex(int endIndex) {
		this.mEndIndex = endIndex;
	}
}
