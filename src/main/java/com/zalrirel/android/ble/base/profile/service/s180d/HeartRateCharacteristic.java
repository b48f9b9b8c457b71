package com.zalrirel.android.ble.base.profile.service.s180d;

import com.zalrirel.android.ble.base.profile.base.AbstractCharacteristic;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.UUID;

public class HeartRateCharacteristic extends AbstractCharacteristic {
    private static final String TAG = "HeartRateCharacteristic";
    public static final UUID sUuid = UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB");
    /**
     * Stays -1 until a valid value is parsed; an invalid value leaves the previous reading in
     * place.
     */
    private int mHeartRateValue = -1;

    @Override
    protected void parse() {
        if (mValue != null && mValue.length >= 2) {
            // Determine the format type of heart rate measurement value
            int heartRateFormat = mValue[0] & 1;
            LogExt.d(TAG, "heart rate value format is " + heartRateFormat);

            if (heartRateFormat == 0) {
                // Unit for the first BPM value in the received data is UINT8
                mHeartRateValue = Utils.toInt(mValue[1]);
            } else {
                // Unit for the first BPM value in the received data is UINT16
                if (mValue.length < 3) {
                    LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
                    return;
                }
                // Little-endian: bytes 0x3C 0x01 give 0x013C = 316.
                mHeartRateValue = (Utils.toInt(mValue[1]) | (Utils.toInt(mValue[2]) << 8));
            }
        } else {
            LogExt.e(TAG, "invalid mValue:" + Utils.toHexString(mValue));
        }
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    public int getHeartRate() {
        return mHeartRateValue;
    }
}
