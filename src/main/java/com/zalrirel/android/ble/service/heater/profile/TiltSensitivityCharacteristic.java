/*
 * Converts between the device's raw tilt sensitivity byte and a percentage for callers. Raw 0 maps
 * to 0 percent, and raw 60–159 maps inversely to 100–1 percent, so a higher raw value gives a
 * lower percentage. getTiltSensitivity clamps the stored raw value before converting.
 * setTiltSensitivity converts a percentage back, stores it as one byte and calls parse().
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.profile.base.IntCharacteristic;
import com.zalrirel.android.util.LogExt;

import java.util.UUID;

public class TiltSensitivityCharacteristic extends IntCharacteristic {
    private static final String TAG = "TiltSensitivityCharacteristic";

    public static final UUID sUuid = UUID.fromString("00008d09-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return sUuid;
    }

    public int getTiltSensitivity(){
        LogExt.d(TAG, "getTiltSensitivity()");
        return getPercentValue(mIntValue);
    }

    public boolean isValidTiltSensitivity(){
        // Accepts exactly the raw values that getPercentValue maps without clamping: 0, or 60
        // through 159.
        return (mIntValue == 0 || (mIntValue >= 60 && mIntValue <= 159));
    }

    public void setTiltSensitivity(int percentValue){
        LogExt.d(TAG, "setTiltSensitivity(" + percentValue + ")");
        int realValue = getRealValue(percentValue);
        LogExt.d(TAG, "realValue=" + realValue);
        mValue = new byte[]{(byte) realValue};
        // parse() runs on the new bytes right after they are stored.
        parse();
    }

    private int getPercentValue(int realValue){
        LogExt.d(TAG, "getPercentValue(" + realValue + ")");
        // Clamps raw values into 0 or 60–159. Negative values become 0, 1–60 become 60 (100
        // percent), and 159 or more become 159 (1 percent). For example, raw 30 reads as 100
        // percent and raw 200 reads as 1 percent.
        if(realValue <= 0){
            realValue = 0;
        }else if(realValue > 60){
            if(realValue >= 159){
                realValue = 159;
            }
        }else{
            realValue = 60;
        }

        // Raw 100 gives 160 − 100 = 60 percent.
        int percentValue = (realValue == 0)?0:(160-realValue);
        LogExt.d(TAG, "percent=" + percentValue);
        return percentValue;

    }

    /**
     * Inverse of getPercentValue with no range check. Percent 40 gives raw 120, and 0 stays 0. A
     * percentage above 100 gives a raw value below 60, which isValidTiltSensitivity rejects.
     */
    private int getRealValue(int percentValue){
        int realValue = percentValue;
        if(percentValue == 0){
            realValue = 0;
        }else{
            realValue = 160 - percentValue;
        }

        return realValue;
    }
}
