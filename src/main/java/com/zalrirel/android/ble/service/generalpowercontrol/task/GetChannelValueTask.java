/*
 * Queries the on/off values of a range of channels. It writes the start and end index to the
 * channel value characteristic, then waits, in either order, for a successful write confirmation
 * and for notification packets that carry the values for exactly that range. consumeMessage
 * receives both kinds of GATT message, isNotificationDataExpected filters the packets, and
 * checkData assembles them into one ChannelValueCharacteristic. The caller is told done only once
 * both the write response and the assembled result are in. It is told of an error if the write
 * reports a status other than success.
 */
package com.zalrirel.android.ble.service.generalpowercontrol.task;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractTask;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.NotificationCharacteristic;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 根据插槽返回每个插槽的值，是否开启
 */
public class GetChannelValueTask extends AbstractTask {
    private static final String TAG = "GetChannelValueTask";

    private int mTaskError;

    private int mStartIndex;

    private int mEndIndex;

    private ChannelValueCharacteristic mResult;

    /**
     * Both flags must be true before onDone is called, so whichever of the two messages arrives
     * second is the one that completes the task.
     */
    private boolean mResponseReceived;
    private boolean mNotificationReceived;
    /**
     * Raw notification packets accepted for this range, in arrival order. checkData works only
     * from this list.
     */
    private List<byte[]> mDataList = new ArrayList<byte[]>();

    private volatile boolean mNeedCancel;
    private Characteristic mChar;

    public void setData(int startIndex, int endIndex) {
        mStartIndex = startIndex;
        mEndIndex = endIndex;
    }

    @Override
    public void execute() {
        // getCharacteristic also stores the range as query data, so setData must be called before
        // execute.
        mChar = getCharacteristic();
        mTaskError = getTaskError();
        BluetoothGattCharacteristic gattChar = mDevice.getConnector().get(mChar);
        mDevice.getConnector().writeCharacteristic(gattChar);
    }

    private Characteristic getCharacteristic() {
        ChannelValueCharacteristic characteristic =
            (ChannelValueCharacteristic) mDevice.getProfile().getService(GeneralPowerControlService.sUuid)
                .getCharacteristic(ChannelValueCharacteristic.sUuid);
        characteristic.setQueryData((short) mStartIndex, (short) mEndIndex);
        return characteristic;
    }

    @Override
    public boolean consumeMessage(Message msg) {
        switch (msg.what) {
        // response to the write
        case AbstractBleDevice.MSG_ON_CHARACTERISTIC_WRITE: {
            int status = (Integer) ((Attachments) msg.obj).get("attachment.gatt.status");
            CharacteristicData data =
                (CharacteristicData) ((Attachments) msg.obj).get("attachment.gatt.characteristic.data");
            // Write results for other characteristics return false, so this task does not claim
            // them.
            if (mChar.getUuid().equals(data.mCharUuid)) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    mTaskCallback.onError(mTaskError);
                } else {
                    mResponseReceived = true;
                    if (mNotificationReceived) {
                        mTaskCallback.onDone();
                    }
                }
                return true;
            }
            break;
        }
        // notification from the device
        case AbstractBleDevice.MSG_ON_CHARACTERISTIC_CHANGED: {
            CharacteristicData data =
                (CharacteristicData) ((Attachments) msg.obj).get("attachment.gatt.characteristic.data");
            // Accepted packets are still added after a result exists, but checkData then returns
            // at once.
            if (isNotificationDataExpected(data)) {
                mDataList.add(data.mValue);
                checkData();
                if (mResponseReceived && mNotificationReceived) {
                    mTaskCallback.onDone();
                }
                return true;
            }
            break;
        }
        default:
            break;
        }
        return false;
    }

    private boolean isNotificationDataExpected(CharacteristicData data) {
        if (!NotificationCharacteristic.sUuid.equals(data.mCharUuid)) {
            return false;
        }

        // Byte 0 must be the channel value id, because other kinds of message also arrive on the
        // notification characteristic.
        if (Utils.toInt(data.mValue[0]) != NotificationCharacteristic.ID_CHANNEL_VALUE) {
            return false;
        }

        // Bytes 2 and 3 hold the range the packet answers. A packet for any other range is
        // rejected.
        int startIndex = Utils.toInt(data.mValue[2]);
        int endIndex = Utils.toInt(data.mValue[3]);
        if (startIndex != mStartIndex || endIndex != mEndIndex) {
            LogExt.w(TAG, "wrong index, mStartIndex=" + mStartIndex + ", mEndIndex=" + mEndIndex);
            return false;
        }

        return true;
    }

    /**
     * dataList里面最近的协议有可能有之前的包, 挑出最正确的，最近的包, 检查当前包的正确性
     */
    private void checkData() {
        LogExt.d(TAG, "checkData()");
        if (mNotificationReceived) {
            return;
        }

        int dataNumber;
        // More than 16 channels arrive split over two packets. For example, start 0 and end 19 is
        // 20 channels, so dataNumber is 2.
        if (mEndIndex - mStartIndex + 1 > 16) {
            dataNumber = 2;
        } else {
            dataNumber = 1;
        }

        switch (dataNumber) {
        case 1: {
            for (int i = mDataList.size() - 1; i >= 0; i--) {
                // Dropping the id byte and the packet-number byte leaves the start index, end
                // index and values, which is the layout isRightData parses.
                byte[] data = Arrays.copyOfRange(mDataList.get(i), 2, mDataList.get(i).length);
                if (isRightData(data)) {
                    LogExt.d(TAG, "final data is " + Utils.toHexString(data));
                    mResult = new ChannelValueCharacteristic(data);
                    mNotificationReceived = true;
                }
            }
        }
            break;
        case 2:
            // Waits until exactly two packets are held. The first must have 0 in byte 1 and the
            // second must have 1.
            if (mDataList.size() != dataNumber) {
                return;
            }

            byte[] dataFirst = mDataList.get(0);
            byte[] dataSecond = mDataList.get(1);
            if (dataFirst[1] != 0 || dataSecond[1] != 1) {
                return;
            }

            // Each packet's values follow its 4-byte header, so the two value counts must add up
            // to the channel count. For 0 to 19, a 20-byte first packet (16 values) plus an 8-byte
            // second packet (4 values) passes.
            if (mEndIndex - mStartIndex + 1 != (dataFirst.length - 4 + dataSecond.length - 4)) {
                return;
            }

            // two index bytes followed by the values of both packets
            byte[] data = new byte[mEndIndex + 2 - mStartIndex + 1];
            // The buffer holds the channel count plus two header bytes, so 0 to 19 gives 22 bytes.
            data[0] = (byte) mStartIndex;
            data[1] = (byte) mEndIndex;
            System.arraycopy(dataFirst, 4, data, 2, dataFirst.length - 4);
            // The second packet's values go right after the first packet's, at offset 2 plus its
            // value count, which equals dataFirst.length - 2. That is 18 in the example.
            System.arraycopy(dataSecond, 4, data, dataFirst.length - 2, dataSecond.length - 4);
            LogExt.d(TAG, "final data is " + Utils.toHexString(data));
            if (isRightData(data)) {
                mResult = new ChannelValueCharacteristic(data);
                mNotificationReceived = true;
            }
            break;
        default:
            return;
        }
    }

    /**
     * Parses the candidate bytes and accepts them only when the parsed start and end index match
     * the requested range.
     */
    private boolean isRightData(byte[] data) {
        ChannelValueCharacteristic characteristic = new ChannelValueCharacteristic(data);
        if (characteristic.getStartIndex() != mStartIndex || characteristic.getEndIndex() != mEndIndex) {
            return false;
        }
        return true;
    }

    private void restartQuery() {
        LogExt.d(TAG, "restartQuery()");
        mDataList.clear();
        BluetoothGattCharacteristic gattChar = mDevice.getConnector().get(mChar);
        mDevice.getConnector().writeCharacteristic(gattChar);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public ChannelValueCharacteristic getResult() {
        return mResult;
    }

    @Override
    public void cancel() {
        this.mNeedCancel = true;
    }

    private int getTaskError() {
        return TaskError.GET_CHANNEL_VALUE_FAIL;
    }
}
