// Stand-in for a first-generation heater (a device): advertises the heater service and keeps
// power, countdown (minutes), swing, tilt and its sensitivity, the indicator LED, the name and the
// two passwords, as the heater profile's characteristics read and write them. It runs OAD image A
// (software 3.2); StandInOad takes a new one.
package com.raldaria.heater.host;

import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.service.heater.profile.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.CountdownCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.DeviceNameCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterProfile;
import com.zalrirel.android.ble.service.heater.profile.HeaterService;
import com.zalrirel.android.ble.service.heater.profile.PowerCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.SuperPasswordCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.SwingCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.TiltSensitivityCharacteristic;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class StandInHeater1 extends StandInHeater {

    private static final int TILT_TRIGGERED = 0x1000;
    private static final int INDICATOR_ON = 0x4000;

    private final Passwords mPasswords = new Passwords(0x0010, 0x0040, 0x0080);
    private int mPower;
    private int mCountdownMinutes;
    private int mSecondsInMinute;
    private boolean mSwing;
    private boolean mTilted;
    private boolean mIndicator = true;
    private int mTiltRaw = 100;

    public StandInHeater1(String address, String name) {
        super(address, name, 3.1f, 3.1f, 3.2f);
        mOad = new StandInOad(this, 0x0320, 128, "W312");
    }

    @Override
    public String generation() {
        return "Heater";
    }

    @Override
    protected UUID advertisedService() {
        return HeaterService.sUuid;
    }

    @Override
    protected Profile profile() {
        return new HeaterProfile();
    }

    private int featureState() {
        return mPasswords.bits() | (mTilted ? TILT_TRIGGERED : 0) | (mIndicator ? INDICATOR_ON : 0);
    }

    @Override
    protected void onLinkUp() {
        mPasswords.newLink();
    }

    @Override
    protected byte[] read(UUID uuid) {
        if (FeatureStateCharacteristic.sUuid.equals(uuid)) {
            return new byte[] {(byte) featureState(), (byte) (featureState() >> 8)};
        } else if (PowerCharacteristic.sUuid.equals(uuid)) {
            return new byte[] {(byte) mPower};
        } else if (CountdownCharacteristic.sUuid.equals(uuid)) {
            return new byte[] {(byte) mCountdownMinutes, (byte) (mCountdownMinutes >> 8)};
        } else if (AdminPasswordCharacteristic.sUuid.equals(uuid)) {
            return mPasswords.read(false);
        } else if (SuperPasswordCharacteristic.sUuid.equals(uuid)) {
            return mPasswords.read(true);
        } else if (TiltSensitivityCharacteristic.sUuid.equals(uuid)) {
            return new byte[] {(byte) mTiltRaw};
        } else if (DeviceNameCharacteristic.sUuid.equals(uuid)) {
            return mName.getBytes(StandardCharsets.UTF_8);
        } else if (SwingCharacteristic.sUuid.equals(uuid)) {
            return new byte[] {(byte) (mSwing ? 1 : 0)};
        }
        return null;
    }

    @Override
    protected void write(UUID uuid, byte[] value) {
        if (AdminPasswordCharacteristic.sUuid.equals(uuid)) {
            mPasswords.write(false, value);
        } else if (SuperPasswordCharacteristic.sUuid.equals(uuid)) {
            mPasswords.write(true, value);
        } else if (!granted()) {
            return; // without access the heater takes no command
        } else if (FeatureStateCharacteristic.sUuid.equals(uuid)) {
            int bits = le(value);
            mIndicator = (bits & INDICATOR_ON) != 0;
            mTilted = mTilted && (bits & TILT_TRIGGERED) != 0;
        } else if (PowerCharacteristic.sUuid.equals(uuid)) {
            mPower = value[0] & 0xFF;
        } else if (CountdownCharacteristic.sUuid.equals(uuid)) {
            mCountdownMinutes = le(value);
            mSecondsInMinute = 0;
        } else if (TiltSensitivityCharacteristic.sUuid.equals(uuid)) {
            mTiltRaw = value[0] & 0xFF;
        } else if (DeviceNameCharacteristic.sUuid.equals(uuid)) {
            mName = new String(value, StandardCharsets.UTF_8);
        } else if (SwingCharacteristic.sUuid.equals(uuid)) {
            mSwing = value[0] != 0;
        }
    }

    private boolean granted() {
        return (mPasswords.bits() & 0x00C0) != 0;
    }

    private static int le(byte[] value) {
        int result = 0;
        for (int i = value.length - 1; i >= 0; i--) result = (result << 8) | (value[i] & 0xFF);
        return result;
    }

    /** The countdown runs while the heater heats; at zero the heater turns off. */
    @Override
    protected void everySecond() {
        if (mCountdownMinutes == 0 || mPower == 0) return;
        if (++mSecondsInMinute < 60) return;
        mSecondsInMinute = 0;
        if (--mCountdownMinutes == 0) mPower = 0;
    }

    /** The heater tips over (or is stood up again); a tilt is indicated on the feature state. */
    @Override
    public void setTilted(boolean tilted) {
        mTilted = tilted;
        notifyApp(FeatureStateCharacteristic.sUuid, read(FeatureStateCharacteristic.sUuid));
    }

    @Override
    protected String state() {
        return "  power " + mPower + "  countdown " + mCountdownMinutes + " min  swing " + (mSwing ? "on" : "off")
                + "  tilt " + (mTilted ? "on" : "off") + " (raw sensitivity " + mTiltRaw + ")  indicator "
                + (mIndicator ? "on" : "off") + "  password " + (mPasswords.hasPassword() ? "set" : "none");
    }
}
