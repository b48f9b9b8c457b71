// Stand-in for a second-generation heater (a device): advertises the config service and answers
// the product information service (feature state, passwords, name), the config characteristic
// (with the colour LED and the speaker) and the general power control protocol: channel values
// (byte 0 relays: bit 0 swing, bit 1 speaker, bit 2 pairing; byte 1 power 0..100; bytes 2-5 the
// colour LED's mode, red, green, blue; byte 6 speaker volume), one countdown timer in seconds (in
// 15-second steps when config byte 3 bit 3 says so) that sets a channel when it runs out, presets
// (each a copy of the channel values, all 0xFF when empty, with a name), group 17 (the colour LED:
// applying a preset to it takes the preset's bytes 2-5) and the tilt sensor. Each query written is
// answered by one notification [type, sequence, content...].
// It runs OAD image B (firmware 3.0, one below the app's latest, so an update is offered);
// StandInOad takes a new one.
package com.raldaria.heater.host;

import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.base.profile.service.productinformation.AdminPasswordCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.DeviceNameCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.SuperPasswordCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.BasicInformationCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GroupValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.NotificationCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetNameCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.SensorCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.TimerCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.WorkModeCharacteristic;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.profile.ConfigService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class StandInHeater2 extends StandInHeater {

    static final int CHANNELS = 8;
    static final int PRESETS = 8;
    static final int RELAY_CHANNEL = 0;
    static final int POWER_CHANNEL = 1;
    static final int LED_CHANNEL = 2;
    static final int VOLUME_CHANNEL = 6;
    private static final int LED_GROUP = 17;
    private static final int TYPE_CHANNEL_VALUE = 2;
    private static final int TYPE_PRESET_VALUE = 5;
    private static final int TYPE_PRESET_NAME = 6;
    private static final int TYPE_TIMER = 9;
    private static final int TYPE_SENSOR = 0x0B;
    private static final int WRONG = 0x10;
    private static final int FULL_ACCESS = 0x20;
    private static final int SUPER_ACCESS = 0x40;
    private static final int ENGINEERING_MODE = 0x80;
    private static final int SECURITY_REDUCED = 0x08;
    private static final int TIMER_UNIT = 0x08;
    private static final int SECONDS_PER_UNIT = 15;

    protected final Passwords mPasswords = new Passwords(WRONG, FULL_ACCESS, SUPER_ACCESS);
    protected final byte[] mChannels = new byte[CHANNELS];
    /** Config bytes: 0 capabilities and flags, 1 tilt sensitivity, 2 version, 3 settings, 4 settings offered. */
    protected final byte[] mConfig = {(byte) 0x4F, 100, 1, 0, 0x03};
    private int mFeatureBits;
    private boolean mTilted;
    private int mTimerSeconds;
    private int mSecondsInUnit;
    private byte mTimerValue;
    private byte mTimerChannel = POWER_CHANNEL;
    private final byte[][] mPresets = new byte[PRESETS][CHANNELS];
    private final String[] mPresetNames = new String[PRESETS];
    private int mPresetInUse = -1;
    private int mSequence;

    public StandInHeater2(String address, String name) {
        this(address, name, 5.0f, 3.0f, 4.1f);
        mOad = new StandInOad(this, 0x0411, 128, "W311");
    }

    protected StandInHeater2(String address, String name, float hardware, float firmware, float software) {
        super(address, name, hardware, firmware, software);
        mChannels[VOLUME_CHANNEL] = 60;
        for (int i = 0; i < PRESETS; i++) {
            Arrays.fill(mPresets[i], (byte) 0xFF);
            mPresetNames[i] = "";
        }
    }

    @Override
    public String generation() {
        return "Heater2";
    }

    @Override
    protected UUID advertisedService() {
        return ConfigService.sUuid;
    }

    @Override
    protected Profile profile() {
        return new Heater2.NewHeaterProfile();
    }

    @Override
    protected void onLinkUp() {
        mPasswords.newLink();
    }

    protected int featureState() {
        return mPasswords.bits() | mFeatureBits;
    }

    @Override
    protected byte[] read(UUID uuid) {
        if (FeatureStateCharacteristic.sUuid.equals(uuid)) {
            return new byte[] {(byte) featureState()};
        } else if (AdminPasswordCharacteristic.sUuid.equals(uuid)) {
            return readPassword(false);
        } else if (SuperPasswordCharacteristic.sUuid.equals(uuid)) {
            return readPassword(true);
        } else if (DeviceNameCharacteristic.sUuid.equals(uuid)) {
            return mName.getBytes(StandardCharsets.UTF_8);
        } else if (ConfigCharacteristic.sUuid.equals(uuid)) {
            return mConfig.clone();
        } else if (BasicInformationCharacteristic.sUuid.equals(uuid)) {
            return new byte[] {1, 0, CHANNELS, PRESETS, 0, 1, 16, 0, PRESETS, 0, 0, 0};
        } else if (WorkModeCharacteristic.sUuid.equals(uuid)) {
            return new byte[] {(byte) workMode()};
        }
        return null;
    }

    protected byte[] readPassword(boolean superSlot) {
        return mPasswords.read(superSlot);
    }

    protected void writePassword(boolean superSlot, byte[] value) {
        mPasswords.write(superSlot, value);
    }

    protected int workMode() {
        return 0;
    }

    private boolean granted() {
        return (mPasswords.bits() & (FULL_ACCESS | SUPER_ACCESS)) != 0;
    }

    @Override
    protected void write(UUID uuid, byte[] value) {
        if (AdminPasswordCharacteristic.sUuid.equals(uuid)) {
            writePassword(false, value);
        } else if (SuperPasswordCharacteristic.sUuid.equals(uuid)) {
            writePassword(true, value);
        } else if (FeatureStateCharacteristic.sUuid.equals(uuid)) {
            writeFeatureState(value[0] & 0xFF);
        } else if (!granted()) {
            return; // without access the heater takes no command
        } else if (DeviceNameCharacteristic.sUuid.equals(uuid)) {
            mName = new String(value, StandardCharsets.UTF_8);
        } else if (ConfigCharacteristic.sUuid.equals(uuid)) {
            writeConfig(value);
        } else if (ChannelValueCharacteristic.sUuid.equals(uuid)) {
            writeChannels(value);
        } else if (TimerCharacteristic.sUuid.equals(uuid)) {
            writeTimer(value);
        } else if (PresetValueCharacteristic.sUuid.equals(uuid)) {
            writePreset(value);
        } else if (PresetNameCharacteristic.sUuid.equals(uuid)) {
            writePresetName(value);
        } else if (GroupValueCharacteristic.sUuid.equals(uuid)) {
            writeGroup(value);
        } else if (SensorCharacteristic.sUuid.equals(uuid)) {
            answer(TYPE_SENSOR, new byte[] {value[0], value[1], (byte) (mTilted ? 1 : 0)});
        } else {
            writeOther(uuid, value);
        }
    }

    /** Characteristics a later generation adds. */
    protected void writeOther(UUID uuid, byte[] value) {
    }

    /** 0x80 leaves engineering mode, 0x08 lowers the security level, 0x10 restores it. */
    private void writeFeatureState(int command) {
        if (command == ENGINEERING_MODE) mFeatureBits &= ~ENGINEERING_MODE;
        if (command == SECURITY_REDUCED) mFeatureBits |= SECURITY_REDUCED;
        if (command == 0x10) mFeatureBits &= ~SECURITY_REDUCED;
    }

    /** The app writes back what it read with its changes; the capability bits stay the heater's. */
    protected void writeConfig(byte[] value) {
        if ((value[0] & 0x10) != 0) setTilted(false);
        mConfig[0] = (byte) ((mConfig[0] & 0x4F) | (value[0] & 0xA0));
        if (value.length > 1) mConfig[1] = value[1];
        if (value.length > 3) mConfig[3] = (byte) (value[3] & mConfig[4]);
    }

    /** [start, end] asks for channel values; [start, end, values...] sets them. */
    private void writeChannels(byte[] value) {
        int start = value[0] & 0xFF;
        int end = Math.min(value[1] & 0xFF, CHANNELS - 1);
        if (value.length > 2) {
            for (int i = start; i <= end && 2 + i - start < value.length; i++) mChannels[i] = value[2 + i - start];
            onChannelsChanged();
            return;
        }
        answerChannels(start, end);
    }

    protected void onChannelsChanged() {
    }

    private void answerChannels(int start, int end) {
        byte[] content = new byte[2 + end - start + 1];
        content[0] = (byte) start;
        content[1] = (byte) end;
        System.arraycopy(mChannels, start, content, 2, end - start + 1);
        notifyApp(NotificationCharacteristic.sUuid, packet(TYPE_CHANNEL_VALUE, 0, content));
    }

    /** [index] asks for the timer; [0x40 | index, time low, 0x80 | time high, value, channel] sets it. */
    private void writeTimer(byte[] value) {
        if ((value[0] & 0x40) != 0 && value.length >= 5) {
            mTimerSeconds = (value[1] & 0xFF) | ((value[2] & 0x3F) << 8);
            mSecondsInUnit = 0;
            mTimerValue = value[3];
            mTimerChannel = value[4];
        }
        answer(TYPE_TIMER, timerContent());
    }

    private byte[] timerContent() {
        return new byte[] {0, (byte) mTimerSeconds, (byte) (0x80 | ((mTimerSeconds >> 8) & 0x3F)), mTimerValue, mTimerChannel};
    }

    /**
     * The top three bits are the operation, the low five the preset: 0xA0 asks which presets are
     * set up (one bit each, set when the preset is not all 0xFF), 0x20 which one is in use, 0x00
     * asks for a preset's values, 0xC0 saves the channel values in it, 0xE0 sets its values.
     */
    protected void writePreset(byte[] value) {
        int command = value[0] & 0xE0;
        int index = value[0] & 0x1F;
        if (command == 0xA0) {
            byte[] content = new byte[1 + (PRESETS + 7) / 8];
            content[0] = (byte) 0xA0;
            for (int i = 0; i < PRESETS; i++) {
                if (!isEmpty(mPresets[i])) content[1 + i / 8] |= (byte) (1 << (i % 8));
            }
            answer(TYPE_PRESET_VALUE, content);
        } else if (command == 0x20) {
            answer(TYPE_PRESET_VALUE, new byte[] {(byte) (mPresetInUse < 0 ? 0xFF : 0x20 | mPresetInUse)});
        } else if (index >= PRESETS) {
            return;
        } else if (command == 0x00) {
            byte[] content = new byte[1 + CHANNELS];
            content[0] = (byte) index;
            System.arraycopy(mPresets[index], 0, content, 1, CHANNELS);
            answer(TYPE_PRESET_VALUE, content);
        } else if (command == 0xC0) {
            System.arraycopy(mChannels, 0, mPresets[index], 0, CHANNELS);
        } else if (command == 0xE0) {
            System.arraycopy(value, 1, mPresets[index], 0, Math.min(CHANNELS, value.length - 1));
        }
    }

    private static boolean isEmpty(byte[] preset) {
        for (byte b : preset) if (b != (byte) 0xFF) return false;
        return true;
    }

    /** [index] asks for a preset's name; [index, name...] names it, a lone newline being no name. */
    private void writePresetName(byte[] value) {
        int index = value[0] & 0xFF;
        if (index >= PRESETS) return;
        if (value.length == 1) {
            byte[] name = mPresetNames[index].getBytes(StandardCharsets.UTF_8);
            byte[] content = new byte[1 + name.length];
            content[0] = (byte) index;
            System.arraycopy(name, 0, content, 1, name.length);
            answer(TYPE_PRESET_NAME, content);
        } else {
            String name = new String(value, 1, value.length - 1, StandardCharsets.UTF_8);
            mPresetNames[index] = name.equals("\n") ? "" : name;
        }
    }

    /** [0x80 | 17, preset] applies a preset to the colour LED group: its mode and colour bytes. */
    private void writeGroup(byte[] value) {
        int preset = value.length > 1 ? value[1] & 0xFF : PRESETS;
        if ((value[0] & 0xFF) != (0x80 | LED_GROUP) || preset >= PRESETS) return;
        System.arraycopy(mPresets[preset], LED_CHANNEL, mChannels, LED_CHANNEL, 4);
        mPresetInUse = preset;
        onChannelsChanged();
    }

    /** What the owner can read off the heater: its channel values, a preset's values and name. */
    public byte[] channels() {
        return mChannels.clone();
    }

    public byte[] preset(int index) {
        return mPresets[index].clone();
    }

    public String presetName(int index) {
        return mPresetNames[index];
    }

    protected void answer(int type, byte[] content) {
        notifyApp(NotificationCharacteristic.sUuid, packet(type, mSequence++ & 0xFF, content));
    }

    private static byte[] packet(int type, int sequence, byte[] content) {
        byte[] packet = new byte[2 + content.length];
        packet[0] = (byte) type;
        packet[1] = (byte) sequence;
        System.arraycopy(content, 0, packet, 2, content.length);
        return packet;
    }

    /** The countdown runs each second (or step); at its end the timer's channel takes the timer's value. */
    @Override
    protected void everySecond() {
        if (mTimerSeconds == 0) return;
        if (timerUnitOn() && ++mSecondsInUnit < SECONDS_PER_UNIT) return;
        mSecondsInUnit = 0;
        if (--mTimerSeconds == 0) {
            int channel = mTimerChannel & 0xFF;
            if (channel < CHANNELS) {
                mChannels[channel] = mTimerValue;
                answerChannels(channel, channel);
                onChannelsChanged();
            }
        }
    }

    private boolean timerUnitOn() {
        return (mConfig[3] & TIMER_UNIT) != 0;
    }

    /** The config bytes as the heater keeps them. */
    public byte[] config() {
        return mConfig.clone();
    }

    /** The heater tips over or is stood up: the sensor reports it at once. */
    @Override
    public void setTilted(boolean tilted) {
        mTilted = tilted;
        answer(TYPE_SENSOR, new byte[] {0, 0, (byte) (tilted ? 1 : 0)});
    }

    @Override
    protected String state() {
        return "  power " + mChannels[POWER_CHANNEL] + "  timer " + mTimerSeconds
                + (timerUnitOn() ? " x 15 s" : " s") + "  swing "
                + ((mChannels[RELAY_CHANNEL] & 1) != 0 ? "on" : "off") + "  tilt " + (mTilted ? "on" : "off")
                + "  config " + hex(mConfig) + "  channels " + hex(mChannels)
                + "  password " + (mPasswords.hasPassword() ? "set" : "none") + presets();
    }

    /** The presets that are set up: number, values and name. */
    private String presets() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < PRESETS; i++) {
            if (!isEmpty(mPresets[i])) sb.append("  preset ").append(i + 1).append(' ')
                    .append(hex(mPresets[i])).append(" \"").append(mPresetNames[i]).append('"');
        }
        return sb.toString();
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

}
