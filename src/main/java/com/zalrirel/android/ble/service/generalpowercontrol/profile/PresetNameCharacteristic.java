package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * 프리셋 이름 조회 및 설정
 */
public class PresetNameCharacteristic extends AbstractCharacteristic {

	/**
	 * 특성 UUID
	 */
	public static final UUID sUuid = UUID.fromString("00008e06-a37d-e411-bedb-50ed7800a5a5");

	private static final String TAG = "PresetNameCharacteristic";


	/**
	 * 인덱스
	 */
	private int mIndex = -1;

	/**
	 * 이름
	 */
	private String mName;


	public PresetNameCharacteristic() {
		super();
	}

	public PresetNameCharacteristic(byte[] value) {
		super();

		setValue(value);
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

		// 이름
		String name = "";
		if (mValue.length > 1) {
			// Bytes after the index are decoded with the platform default charset; a one-byte
			// value yields an empty name, not null.
			name = new String(Arrays.copyOfRange(mValue, 1, mValue.length));
		}

		// 대응 단원 식별자와 이름을 설정한다
		setIndex(mValue[0]);
		setName(name);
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

	public String getName() {
		return mName;
	}

	/**
	 * 이름을 설정한다
	 * @param name 이름
	 */
	private void setName(String name) {
		this.mName = name;
	}

	/**
	 * 프리셋 이름 조회
	 * @param index 인덱스
	 */
	public void setQueryData(int index) {
		mValue = new byte[1];

		// 유닛 식별자
		mValue[0] = (byte) index;
	}

	/**
	 * 프리셋 이름 설정
	 * @param index 인덱스
	 * @param name 이름
	 */
	public void setData(int index, String name) {
		// 이름이 비어 있으면 줄바꿈 문자 하나를 보낸다. 그렇지 않으면 그대로 사용
		String newName;
		// An empty name is sent as a single newline byte so the payload is never only the index
		// byte; a null name throws.
		if (name.length() == 0) {
			newName = new String(new byte[]{'\n'});
		} else {
			newName = name;
		}

		// 설정값은 유닛 식별자와 이름
		byte[] bytes = newName.getBytes();
		mValue = new byte[bytes.length + 1];
		mValue[0] = (byte) index;
		System.arraycopy(bytes, 0, mValue, 1, bytes.length);
	}
}
