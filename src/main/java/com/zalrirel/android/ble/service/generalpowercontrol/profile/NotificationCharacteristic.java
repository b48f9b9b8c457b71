/*
 * Unwraps a notification payload into a nested characteristic object. parse reads byte 0 as a type
 * ID, copies bytes 2 to the end as the content, and passes that content to the matching
 * characteristic's byte-array constructor. getContent returns the result. Byte 1 is never read,
 * and the content's own layout is handled entirely by the nested class.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.profile;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.Arrays;
import java.util.UUID;

/**
 * 알림
 */
public class NotificationCharacteristic extends AbstractCharacteristic {

	/**
	 * 특성 UUID
	 */
	public static final UUID sUuid = UUID.fromString("00008e0a-a37d-e411-bedb-50ed7800a5a5");

	private static final String TAG = "NotificationCharacteristic";


	/**
	 * 채널 값 변화 통보
	 */
	public static final int ID_CHANNEL_VALUE = 2;

	/**
	 * 채널 정의 변화 통보
	 */
	public static final int ID_CHANNEL_DEFINITION = 3;


	/**
	 * 채널 이름 변화 통보
	 */
	public static final int ID_CHANNEL_NAME = 4;

	/**
	 * 프리셋 값 변화 통보
	 */
	public static final int ID_PRESET_VALUE = 5;

	/**
	 * 프리셋 이름 변화 통보
	 */
	public static final int ID_PRESET_NAME = 6;

	/**
	 * 그룹 값 변화 통보
	 */
	public static final int ID_GROUP_VALUE = 7;

	/**
	 * 그룹 이름 변화 통보
	 */
	public static final int ID_GROUP_NAME = 8;

	/**
	 * 타이머 변화 통보
	 */
	public static final int ID_TIMER = 9;

	/**
	 * 센서 변화 통보
	 */
	public static final int ID_SENSOR = 0x0b;


	/**
	 * 컨텐트
	 */
	private Characteristic mContent;


	public NotificationCharacteristic() {
		super();
	}

	@Override
	public UUID getUuid() {
		return sUuid;
	}

	@Override
	protected void parse() {
		// At least three bytes are required: the type, the unread byte 1, and at least one content
		// byte. On shorter or null input, mContent keeps whatever it held before.
		if ((mValue == null) || (mValue.length < 3)) {
			LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
			return;
		}

		// 유형
		byte type = mValue[0];

		// 명령 컨텐트
		byte content[] = Arrays.copyOfRange(mValue, 2, mValue.length);

		// 서로 다른 유형에 대해 대응하는 정보를 생성한다
		switch (type) {
            // Each ID maps to exactly one class. For example, {0x07, x, a, b} yields a
            // GroupValueCharacteristic built from {a, b}. The byte type is compared against the
            // int constants, which works because all of them are below 0x80.
            case ID_CHANNEL_VALUE:
                mContent = new ChannelValueCharacteristic(content);
                break;

            case ID_CHANNEL_DEFINITION:
                mContent = new ChannelDefinitionCharacteristic(content);
                break;

            case ID_CHANNEL_NAME:
                mContent = new ChannelNameCharacteristic(content);
                break;

            case ID_PRESET_VALUE:
                mContent = new PresetValueCharacteristic(content);
                break;

            case ID_PRESET_NAME:
                mContent = new PresetNameCharacteristic(content);
                break;

            case ID_GROUP_VALUE:
                mContent = new GroupValueCharacteristic(content);
                break;

            case ID_GROUP_NAME:
                mContent = new GroupNameCharacteristic(content);
                break;

            case ID_TIMER:
                mContent = new TimerCharacteristic(content);
                break;

            case ID_SENSOR:
                mContent = new SensorCharacteristic(content);
                break;

			// An unknown type leaves mContent untouched, so a stale earlier result can remain.
			default:
				break;
		}
	}

	/**
	 * @return 컨텐트 반환
	 */
	public Characteristic getContent() {
		// Returns null until a valid payload with a known type has been parsed. Callers must check
		// the runtime type before casting.
		return mContent;
	}
}
