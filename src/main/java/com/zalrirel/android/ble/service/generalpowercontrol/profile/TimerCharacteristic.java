package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * 타이머 값
 */
public class TimerCharacteristic extends AbstractCharacteristic {

	/**
	 * 특성 UUID
	 */
	public static final UUID sUuid = UUID.fromString("00008e09-a37d-e411-bedb-50ed7800a5a5");

	private static final String TAG = "TimerCharacteristic";


	/************************************ 조작 유형 ************************************/

	/**
	 * 타이머 값 읽기
	 */
	private static final int OPERATION_QUERY = 0x00;

	/**
	 * 타이머 값 쓰기
	 */
	private static final int OPERATION_SET = 0x40;

	/**
	 * 전체 타이머 값 읽기
	 */
	private static final int OPERATION_QUERY_ALL = 0x80;

	/**
	 * 전체 타이머 값 쓰기
	 */
	private static final int OPERATION_SET_ALL = 0xc0;


	/**
	 * 인덱스
	 */
	private int mIndex = -1;

	/**
	 * 타이머 값
	 */
	private byte[] mTimerValue;


	public TimerCharacteristic() {
		super();
	}

	public TimerCharacteristic(byte[] value) {
		super();

		setValue(value);
	}

	@Override
	public UUID getUuid() {
		return sUuid;
	}

	@Override
	protected void parse() {
		// At least one value byte must follow the header; otherwise the index stays -1 and the
		// timer value null.
		if ((mValue == null) || (mValue.length < 2)) {
			LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
			return;
		}

		// 대응 유닛 식별자
		setIndex((byte) (mValue[0] & 0x1f));

		// 타이머 값 설정
		setTimerValue(Arrays.copyOfRange(mValue, 1, mValue.length));
	}

	public int getIndex() {
		return mIndex;
	}

	/**
	 * 인덱스를 설정한다
	 * @param index 인덱스
	 */
	public void setIndex(byte index) {
		this.mIndex = Utils.toInt(index);
	}

	public byte[] getTimerValue() {
		return mTimerValue;
	}

	/**
	 * 타이머 값 설정
	 * @param timerValue
	 */
	public void setTimerValue(byte[] timerValue) {
		this.mTimerValue = timerValue;
	}

	/**
	 * 타이머 값을 조회한다
	 * @param index 인덱스
	 */
	public void setQueryData(int index) {
		// A plain index byte carries OPERATION_QUERY (0x00) in its top bits only when the index
		// fits in five bits.
		mValue = new byte[1];

		// 유닛 식별자
		mValue[0] = (byte) index;
	}

	/**
	 * 전체 타이머 값을 조회한다
	 */
	public void setQueryAllData() {
		mValue = new byte[1];

		// 명령 행동
		mValue[0] = (byte) OPERATION_QUERY_ALL;
	}

	/**
	 * 설정값을 설정합니다
	 * @param index 인덱스
	 * @param timerValue 타이머 값
	 */
	public void setData(int index, byte[] timerValue) {
		mValue = new byte[timerValue.length + 1];

		// 명령 행동
		mValue[0] = (byte) OPERATION_SET;

		// 인덱스
		mValue[0] |= (byte) index;

		// 타이머 값
		System.arraycopy(timerValue, 0, mValue, 1, timerValue.length);
	}

	/**
	 * 전체 타이머 값을 설정합니다
	 * @param allTimerValue 전체 타이머 값
	 */
	public void setAllData(byte[] allTimerValue) {
		// The set-all command carries no index; its header is 0xc0 alone.
		mValue = new byte[allTimerValue.length + 1];

		// 명령 행동
		mValue[0] = (byte) OPERATION_SET_ALL;

		// 타이머 값
		System.arraycopy(allTimerValue, 0, mValue, 1, allTimerValue.length);
	}
}
