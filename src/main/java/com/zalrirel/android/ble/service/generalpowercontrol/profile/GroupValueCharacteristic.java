package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * 그룹 값 조회 및 설정
 */
public class GroupValueCharacteristic extends AbstractCharacteristic {

	/**
	 * 특성 UUID
	 */
	public static final UUID sUuid = UUID.fromString("00008e07-a37d-e411-bedb-50ed7800a5a5");

	private static final String TAG = "GroupValueCharacteristic";


	/**
	 * 그룹 값 읽기
	 */
	public static final int OPERATION_QUERY = 0x00;

	/**
	 * 전체 그룹 값 읽기
	 */
	public static final int OPERATION_QUERY_ALL = 0x20;

	/**
	 * 그룹 값 쓰기
	 */
	public static final int OPERATION_SET = 0x40;

	/**
	 * 전체 그룹 값 쓰기
	 */
	public static final int OPERATION_SET_ALL = 0x60;

	/**
	 * 프리셋 적용
	 */
    public static final int OPERATION_APPLY = 0x80;

	/**
	 * 프리셋 저장
	 */
	public static final int OPERATION_SAVE = 0xA0;

	/**
	 * 조작 유형
	 */
	private int mOperation = -1;

	/**
	 * 인덱스
	 */
	private int mIndex = -1;


	/**
	 * 그룹값
	 */
	private byte[] mGroupValues;


	/**
	 * 프리셋 인덱스
	 */
	private int mPresetIndex;


	public GroupValueCharacteristic() {
		super();
	}

	public GroupValueCharacteristic(byte[] value) {
		super();

		setValue(value);
	}

	@Override
	public UUID getUuid() {
		return sUuid;
	}

	@Override
	protected void parse() {
		// Anything shorter than one byte is logged and ignored, leaving operation and index at -1
		// and group values null.
		if ((mValue == null) || (mValue.length < 1)) {
			LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
			return;
		}

		// 동작과 대응 유닛 식별자
		setOperation((byte) (mValue[0] & 0xe0));
		// The low five bits carry the index (0..31) and the top three the operation, so 0x45
		// parses as OPERATION_SET with index 5.
		setIndex((byte) (mValue[0] & 0x1f));

		// 서로 다른 조작에 대해 다양한 분석을 실시한다
		switch (mOperation) {
            // Group values are only filled for a reply that carries bytes after the header; a
            // one-byte reply leaves the previous array in place.
            case OPERATION_QUERY:
				if (mValue.length > 1) {
					setGroupValues(Arrays.copyOfRange(mValue, 1, mValue.length));
				}
                break;

            case OPERATION_SET:
				if (mValue.length > 1) {
					setGroupValues(Arrays.copyOfRange(mValue, 1, mValue.length));
				}
                break;

			case OPERATION_SET_ALL:
				if (mValue.length > 1) {
					setGroupValues(Arrays.copyOfRange(mValue, 1, mValue.length));
				}
				break;

            case OPERATION_APPLY:
				// A preset index is read only when exactly one byte follows the header; other
				// lengths leave it unchanged.
				if (mValue.length == 2) {
					setPresetIndex(mValue[1]);
				}
                break;

			default:
				break;
		}
	}

	/**
	 * @return 프리셋 인덱스
	 */
	public int getPresetIndex() {
		return mPresetIndex;
	}

	/**
	 * 프리셋 인덱스 설정
	 * @param presetIndex
	 */
	private void setPresetIndex(byte presetIndex) {
		// Utils.toInt widens the byte; the index may exceed 127, so it is read as unsigned.
		this.mPresetIndex = Utils.toInt(presetIndex);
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

	/**
	 * @return 그룹값
	 */
	public byte[] getGroupValues() {
		return mGroupValues;
	}

	/**
	 * 그룹값을 설정합니다
	 * @param groupValues
	 */
	private void setGroupValues(byte[] groupValues) {
		this.mGroupValues = groupValues;
	}


	/**
	 * 설정값을 조회한다
	 * @param index 인덱스
	 */
	public void setQueryData(int index) {
		mValue = new byte[1];

		// 명령 행동
		mValue[0] = (byte) OPERATION_QUERY;

		// 인덱스
		mValue[0] |= (byte) index;
	}

	/**
	 * 설정값을 설정합니다
	 * @param index 인덱스
	 * @param data 그룹 설정 데이터
	 */
	public void setData(int index, byte[] data) {
		// A null data array throws here; an empty one yields a single header byte.
		mValue = new byte[data.length + 1];

		// 명령 행동
		mValue[0] = (byte) OPERATION_SET;

		// 인덱스
		mValue[0] |= (byte) index;

		// 그룹값 설정
		System.arraycopy(data, 0, mValue, 1, data.length);
	}

	/**
	 * 프리셋 적용
	 * @param index 인덱스
	 * @param presetIndex 프리셋 인덱스
	 */
	public void setApplyData(int index, int presetIndex) {
		mValue = new byte[1 + 1];

		// 명령 행동
		mValue[0] = (byte) OPERATION_APPLY;

		// 인덱스
		mValue[0] |= (byte) index;

		// 프리셋 인덱스
		mValue[1] = (byte) presetIndex;
	}

	/**
	 * 프리셋 저장
	 * @param index 인덱스
	 * @param presetIndex 프리셋 인덱스
	 */
	public void setData(int index, int presetIndex) {
		// This overload builds a save command, not a set, even though it shares the name setData;
		// the int second argument selects it.
		mValue = new byte[2];

		// 명령 행동
		mValue[0] = (byte) OPERATION_SAVE;

		// 인덱스
		mValue[0] |= (byte) index;

		// 프리셋 인덱스
		mValue[1] = (byte) presetIndex;
	}
}
