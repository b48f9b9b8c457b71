/*
 * Decodes one integer of bit flags into capability, access-level and state queries, each testing a
 * single mask against mIntValue. setData builds the two-byte payload for writing only the
 * indicator LED and tilt trigger flags.
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.profile.base.IntCharacteristic;

import java.util.UUID;

public class FeatureStateCharacteristic extends IntCharacteristic {
    public static final UUID sUuid = UUID.fromString("00008d01-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Masks are single bits, so each query is true exactly when its bit is set, whatever the other
     * bits hold.
     */
    private static final int DIMMER_SUPPORT         = 0x0001;
    private static final int COLOR_SUPPORT          = 0x0002;
    private static final int TIMER_SUPPORT          = 0x0004;

    private static final int WRONG_PASSWORD         = 0x0010;
    private static final int ADMIN_ACCESS           = 0x0040;
    private static final int SUPER_ACCESS           = 0x0080;

    private static final int ENGINEERING_MODE       = 0x0800;
    private static final int TILT_TRIGGERED         = 0x1000;
    private static final int INDICATOR_LED_ON       = 0x4000;


    @Override
    public UUID getUuid() {
        return sUuid;
    }

    public boolean isDimmerSupport(){
        return (mIntValue & DIMMER_SUPPORT) > 0 ;
    }

    public boolean isColorSupport(){
        return (mIntValue & COLOR_SUPPORT) > 0 ;
    }

    public boolean isTimerSupport(){
        return (mIntValue & TIMER_SUPPORT) > 0 ;
    }

    public boolean isWrongPassword(){
        return (mIntValue & WRONG_PASSWORD) > 0 ;
    }

    public boolean isFullAccessEnabled(){
        return (mIntValue & ADMIN_ACCESS) > 0;
    }

    public boolean isSuperAccessEnabled(){
        return (mIntValue & SUPER_ACCESS) > 0 ;
    }

    public boolean isEngineerMode(){
        return (mIntValue & ENGINEERING_MODE) > 0 ;
    }

    public boolean isTiltTriggered(){
        return (mIntValue & TILT_TRIGGERED) > 0 ;
    }

    public boolean isIndicatorLedOn(){
        return (mIntValue & INDICATOR_LED_ON) > 0 ;
    }

    /**
     * Only the indicator and tilt flags are written; all other bits go out as zero.
     */
    public void setData(boolean indicatorOn, boolean tiltTriggerEnable){
        int value = 0;
        value |= indicatorOn?INDICATOR_LED_ON:0;
        value |= tiltTriggerEnable?TILT_TRIGGERED:0;

        // Low byte first, as in CountdownCharacteristic; both writable flags sit in the high byte,
        // so byte 0 is always 0. With both flags on, value is 0x5000 and the payload is {0x00,
        // 0x50}.
        mValue  = new byte[2];
        mValue[0] = 0;
        mValue[1] = (byte)((value >> 8) & 0xFF);
    }
}
