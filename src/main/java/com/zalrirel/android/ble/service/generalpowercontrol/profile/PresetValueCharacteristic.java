package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * 프리셋 값 조회 및 설정
 */
public class PresetValueCharacteristic extends AbstractCharacteristic {

	/**
	 * 특성 UUID
	 */
	public static final UUID sUuid = UUID.fromString("00008e05-a37d-e411-bedb-50ed7800a5a5");

	private static final String TAG = "PresetValueCharacteristic";

	/**
	 * 프리셋 값 읽기
	 */
	public static final int OPERATION_QUERY = 0x00;

	/**
	 * 사용 중인 프리셋 조회
	 */
	public static final int OPERATION_QUERY_PRESET_IN_USE = 0x20;

	/**
	 * 프리셋 설정 상태 조회
	 */
	public static final int OPERATION_QUERY_PRESET_SETUP_STATE = 0xa0;

	/**
	 * 프리셋 적용
	 */
	public static final int OPERATION_APPLY = 0x80;

	/**
	 * 프리셋 저장
	 */
	public static final int OPERATION_SAVE = 0xC0;

	/**
	 * 프리셋 값 쓰기
	 */
	public static final int OPERATION_SET = 0xE0;

	/**
	 * 조작 유형
	 */
	private int mOperation = -1;

	/**
	 * 인덱스
	 */
	private int mIndex = -1;

	/**
	 * 프리셋 값
	 */
	private byte[] mPresetValue;

	private byte[] mPresetSetupStateValue;


	public PresetValueCharacteristic() {
		super();
	}

	public PresetValueCharacteristic(byte[] value) {
		super();

		setValue(value);
	}

	/**
	 * 동작 갖기
	 * @param mvalue 첫 번째 데이터
	 * @return 동작
	 */
	public static int getOperation(byte mvalue) {
		// Returns the top three bits, so 0xE3 gives OPERATION_SET (0xE0).
		return Utils.toInt(mvalue) & 0xe0;
	}

	@Override
	public UUID getUuid() {
		return sUuid;
	}

	@Override
	protected void parse() {
		if ((mValue == null) || (mValue.length < 1)) {
			LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
			return;
		}

		// 첫 바이트가 0xff이면 0x3f로 바꾼다
		if (mValue[0] == (byte) 0xff) {
			mValue[0] = (byte) 0x3f;
		}

		// 동작과 대응 유닛 식별자
		setOperation((byte) (mValue[0] & 0xe0));
		setIndex((byte) (mValue[0] & 0x1f));

		// 서로 다른 조작에 대해 다양한 분석을 실시한다
		switch (mOperation) {
            // Both query and set replies store their payload in the same preset value field.
            case OPERATION_QUERY:
				if (mValue.length > 1) {
					setPresetValues(Arrays.copyOfRange(mValue, 1, mValue.length));
				}
                break;

            // Setup state bytes go to a separate field so they do not overwrite the preset values.
            case OPERATION_QUERY_PRESET_SETUP_STATE:
				if(mValue.length > 1) {
					setPresetSetupStateValue(Arrays.copyOfRange(mValue, 1, mValue.length));
				}
                break;

            case OPERATION_SET:
				if(mValue.length > 1) {
					setPresetValues(Arrays.copyOfRange(mValue, 1, mValue.length));
				}
                break;

			default:
				break;
		}
	}

	public int getOperation() {
		return mOperation;
	}

	/**
	 * 동작 설정
	 * @param operation 동작
	 */
	private void setOperation(byte operation) {
		this.mOperation = Utils.toInt(operation);
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * 인덱스를 설정한다
	 * @param index 인덱스
	 */
	private void setIndex(byte index) {
		this.mIndex = Utils.toInt(index);
	}

	public byte[] getPresetValue() {
		return mPresetValue;
	}

	/**
	 * 프리셋 값 설정
	 * @param presetValues 프리셋 값
	 */
	private void setPresetValues(byte[] presetValues) {
		this.mPresetValue = presetValues;
	}

	public byte[] getPresetSetupStateValue() {
		return mPresetSetupStateValue;
	}

	/**
	 * 프리셋 설정 상태 설정
	 * @param presetSetupStateValue 설정 상태
	 */
	private void setPresetSetupStateValue(byte[] presetSetupStateValue) {
		this.mPresetSetupStateValue = presetSetupStateValue;
	}

	/**
	 * 프리셋 값 조회
	 * @param index 인덱스
	 */
	public void setQueryData(int index) {
		mValue = new byte[1];

		// 인덱스
		mValue[0] = (byte) index;
	}

	/**
	 * 프리셋 값 전송
	 * @param index 인덱스
	 * @param presetValue 프리셋 값
	 */
	public void setData(int index, byte[] presetValue) {
		mValue = new byte[presetValue.length + 1];

		// 명령 행동
		int temp = (byte) OPERATION_SET;

		// 인덱스
		temp |= index;

		mValue[0] = (byte) temp;

		// 채널 값
		System.arraycopy(presetValue, 0, mValue, 1, presetValue.length);
	}

	/**
	 * 프리셋 적용
	 * @param index 인덱스
	 */
	public void setApplyData(int index) {
		// A single byte: operation in the top bits and preset index in the low five.
		mValue = new byte[1];

		// 명령 행동
		int temp = (byte) OPERATION_APPLY;

		// 인덱스
		temp |= index;

		mValue[0] = (byte) temp;
	}

	/**
	 * 프리셋 저장
	 * @param index 인덱스
	 */
	public void setSaveData(int index) {
		mValue = new byte[1];

		// 명령 행동
		int temp = (byte) OPERATION_SAVE;

		// 인덱스
		temp |= index;

		mValue[0] = (byte) temp;
	}

	/**
	 * 사용 중인 프리셋 조회
	 */
	public void setQueryPresetInUseData() {
		// Same value as OPERATION_QUERY_PRESET_IN_USE with index 0.
		mValue = new byte[1];
		mValue[0] = (byte)OPERATION_QUERY_PRESET_IN_USE;
	}

	/**
	 * 프리셋 설정 상태 조회
	 */
	public void setQueryPresetSetupStatusData() {
		mValue = new byte[1];
		mValue[0] = (byte)OPERATION_QUERY_PRESET_SETUP_STATE;
	}
}
