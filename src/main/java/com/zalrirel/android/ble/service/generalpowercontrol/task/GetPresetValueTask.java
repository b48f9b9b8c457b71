/*
 * Reads one preset's value by writing a query for an index to the preset value characteristic and
 * collecting notifications until the full value is built. execute sends the write, and
 * consumeMessage handles both the write confirmation and the notification packets. The task
 * reports done only once both flags are set, whichever comes first. Matching packets collect in
 * mDataList, and checkData rebuilds the value from one packet or two ordered halves into mResult.
 * setData must be called before execute.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.NotificationCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetValueCharacteristic;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetPresetValueTask
    extends AbstractTask {

	public void setData(int index, int dataLengthOfPreset) {
		mIndex = index;
		mPresetValueLength = dataLengthOfPreset;
	}

	@Override
	public void execute() {
		// mChar is kept so that later write confirmations can be matched to this task by UUID.
		mChar = getCharacteristic();
		mTaskError = getTaskError();
		BluetoothGattCharacteristic characteristic = mDevice.getConnector().get(mChar);
		mDevice.getConnector().writeCharacteristic(characteristic);
	}

	private Characteristic getCharacteristic() {
		PresetValueCharacteristic c = (PresetValueCharacteristic) mDevice.getProfile()
				.getService(GeneralPowerControlService.sUuid).getCharacteristic(PresetValueCharacteristic.sUuid);
		c.setQueryData((byte) mIndex);
		return c;
	}

	@Override
	public boolean consumeMessage(Message msg) {
		boolean r = false;
		switch (msg.what) {
		// notification received
		case AbstractBleDevice.MSG_ON_CHARACTERISTIC_CHANGED:
			CharacteristicData cd = (CharacteristicData) ((Attachments) msg.obj).get("attachment.gatt.characteristic.data");
			// Only packets on the notification characteristic whose byte 0 is the preset-value id
			// and byte 2 equals mIndex are stored; the method still returns false for
			// notifications, matched or not.
			if (isNotificationDataExpected(cd)) {
				mDataList.add(cd.mValue);
				checkData();
				// Completion needs both the write confirmation and the assembled value, so this
				// branch finishes the task when the write was confirmed first.
				if (mResponseReceived && mNotificationReceived) {
					mTaskCallback.onDone();
				}
			}
			break;

		// write completed
		case AbstractBleDevice.MSG_ON_CHARACTERISTIC_WRITE:
			int status = (Integer) ((Attachments) msg.obj).get("attachment.gatt.status");
			cd = (CharacteristicData) ((Attachments) msg.obj).get("attachment.gatt.characteristic.data");
			// Write results for other characteristics leave r false and change no state.
			if (mChar.getUuid().equals(cd.mCharUuid)) {
				if (status != BluetoothGatt.GATT_SUCCESS) {
					// A failed write ends the task with GET_PRESET_VALUE_FAIL, set in execute.
					mTaskCallback.onError(mTaskError);
				} else {
					mResponseReceived = true;
					if (mNotificationReceived) {
						mTaskCallback.onDone();
					}
				}
				r = true;
			}
			break;
		}
		return r;
	}

	private boolean isNotificationDataExpected(CharacteristicData cd) {
		// Reads bytes 0 and 2 directly, so each notification on that characteristic needs at least
		// three bytes.
		return NotificationCharacteristic.sUuid.equals(cd.mCharUuid) && Utils.toInt(cd.mValue[0]) == NotificationCharacteristic.ID_PRESET_VALUE
				&& Utils.toInt(cd.mValue[2]) == mIndex;
	}

	private void checkData() {
		LogExt.d(TAG, "checkData()");
		// Once a value has been assembled, later matching packets are still added to mDataList but
		// are not processed again.
		if (mNotificationReceived) {
			return;
		}

		// Preset values longer than 17 bytes arrive split over two packets.
		final int packetCount = (mPresetValueLength > 17) ?
				MULTI_PART_DATA_SIZE : SINGLE_PART_DATA_SIZE;
		switch (packetCount) {
		case SINGLE_PART_DATA_SIZE:
			// Each packet drops its first two bytes so the index byte leads; every match
			// overwrites mResult, so the earliest matching packet in the list is the one kept.
			for (int i = mDataList.size() - 1; i >= 0; i--) {
				byte[] value = Arrays.copyOfRange(mDataList.get(i), 2, mDataList.get(i).length);
				if (isRightData(value)) {
					LogExt.d(TAG, "final data is " + Utils.toHexString(value));
					mResult = new PresetValueCharacteristic(value);
					mNotificationReceived = true;
				}
			}
			break;
		case MULTI_PART_DATA_SIZE:
			// Assembly waits for exactly two stored packets; byte 1 must mark them as part 0 then
			// part 1, and their payloads after three-byte headers must add up to
			// mPresetValueLength.
			if (mDataList.size() == packetCount) {
				byte[] first = mDataList.get(0);
				byte[] second = mDataList.get(1);
				if (first[1] == 0 && second[1] == 1 &&
						mPresetValueLength == (first.length - 3 + second.length - 3)) {
					// The rebuilt value is the index byte followed by both payloads. With length
					// 20 and two 13-byte packets, each payload is 10 bytes: the first fills
					// data[1..10], and the second starts at first.length - 2 = 11 and fills
					// data[11..20].
					byte[] data = new byte[mPresetValueLength + 1];
					data[0] = (byte) mIndex;
					System.arraycopy(first, 3, data, 1, first.length - 3);
					System.arraycopy(second, 3, data, first.length - 2, second.length - 3);

					LogExt.d(TAG, "final data is " + Utils.toHexString(data));
					if (isRightData(data)) {
						mResult = new PresetValueCharacteristic(data);
						mNotificationReceived = true;
					}
				}
			}
			break;
		}
	}

	private boolean isRightData(byte[] data) {
		// Parses the candidate bytes as a preset value and compares its index with the one
		// requested.
		return new PresetValueCharacteristic(data).getIndex() == mIndex;
	}

	private void restartQuery() {
		LogExt.d(TAG, "restartQuery()");
		mDataList.clear();
		BluetoothGattCharacteristic characteristic = mDevice.getConnector().get(mChar);
		mDevice.getConnector().writeCharacteristic(characteristic);
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	private Characteristic mChar;

	private int mIndex;
	private int mPresetValueLength;

	private PresetValueCharacteristic mResult;

	private static final String TAG = "GetPresetValueTask";

	private int mTaskError;

	private List<byte[]> mDataList = new ArrayList<byte[]>();

	private boolean mResponseReceived;
	private boolean mNotificationReceived;

	private volatile boolean mNeedCancel;

	private int getTaskError() {
		return TaskError.GET_PRESET_VALUE_FAIL;
	}

	public PresetValueCharacteristic getResult() {
		return mResult;
	}

	@Override
	public void cancel() {
		mNeedCancel = true;
	}

	/**
	 * One notification carries values of up to 17 bytes and two carry longer ones, so a length of
	 * 17 uses one packet and 18 uses two.
	 */
	private static final int SINGLE_PART_DATA_SIZE = 1;
	private static final int MULTI_PART_DATA_SIZE = 2;

}
