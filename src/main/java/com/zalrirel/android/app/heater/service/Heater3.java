/*
 * Reuses all of Heater2's delegation and event translation but wraps a W318-based device. Its
 * constructors mirror Heater2's, first assigning mW31xDevice with this file's NewHeater and then
 * calling the inherited initOthers. Inside Heater3, NewHeater and NewHeaterProfile refer to the
 * nested classes here, which hide Heater2's classes of the same names. A static helper tells
 * whether a Heater is a Heater3 whose wrapped device is in OTA work mode.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;
import com.zalrirel.android.ble.service.w31x.w318.AbstractW318Device;
import com.zalrirel.android.ble.service.w31x.w318.profile.AbstractW318Profile;

import java.util.ArrayList;
import java.util.List;

public class Heater3 extends Heater2 {
    /**
     * Implicitly runs Heater2's no-arg constructor, then installs the W318 device, so initOthers
     * sees a non-null device when building the tag and reading the resources.
     */
    Heater3(Context context, BluetoothDevice device, int rssi, boolean available, Looper looper, boolean quitLooperWhenDestroy) {
        mW31xDevice = new NewHeater(context, device, rssi, available, looper, quitLooperWhenDestroy);

        initOthers(context);
    }

    /**
     * Like Heater2's matching constructor, it applies autoConnect to the wrapped device before
     * initOthers runs.
     */
    Heater3(Context context, String name, String address, int lastPower, boolean autoConnect, Looper looper, boolean quitLooperWhenDestroy) {
        mW31xDevice = new NewHeater(context, name, address, looper, quitLooperWhenDestroy);

        mW31xDevice.setAutoConnect(autoConnect);

        initOthers(context);
    }

    /**
     * Returns false for any Heater that is not a Heater3, including a plain Heater2. Otherwise it
     * compares the wrapped device's work mode with MODE_OTA.
     */
    public static boolean isDeviceInOtaMode(Heater heater) {
        return heater instanceof Heater3 && ((Heater3) heater).getNewHeater().getWorkMode() == AbstractPowerControlDevice.MODE_OTA;
    }


    /**
     * W318 device variant with the same module, group, preset and timer layout as
     * Heater2.NewHeater. Its log tag is prefixed Heater3 so the two kinds can be told apart.
     */
    public static class NewHeater extends AbstractW318Device {
        private String TAG;

        NewHeater(Context context, BluetoothDevice device, int rssi, boolean available, Looper looper, boolean quitLooperWhenDestroy) {
            super(context, device, rssi, available, looper, quitLooperWhenDestroy);

            initOthers();
        }

        NewHeater(Context context, String name, String address, Looper looper, boolean quitLooperWhenDestroy) {
            super(context, name, address, looper, quitLooperWhenDestroy);

            initOthers();
        }

        /**
         * The address comes from the W318 superclass, whose constructor has already run.
         */
        private void initOthers() {
            if (TAG == null) {
                TAG = "Heater3[" + getAddress() + "]";
            }
        }

        @Override
        protected String getTag() {
            return TAG;
        }

        @Override
        protected com.zalrirel.android.ble.base.profile.base.Profile generateProfile() {
            return new NewHeaterProfile();
        }

        @Override
        protected List<Integer> getIndexListOfPresetValuesInUse() {
            List<Integer> presetValueIndexList = new ArrayList<>();

            if (isColorLedSupported()) {
                for (int i = 0; i < mPresetNumber; i++) {
                    presetValueIndexList.add(i);
                }
            }

            return presetValueIndexList;
        }

        @Override
        protected List<Integer> getIndexListOfPresetNamesInUse() {
            List<Integer> presetNameIndexList = new ArrayList<>();

            if (isColorLedSupported()) {
                for (int i = 0; i < mPresetNameNumber; i++) {
                    presetNameIndexList.add(i);
                }
            }

            return presetNameIndexList;
        }

        @Override
        protected List<Integer> getIndexListOfGroupValuesInUse() {
            return new ArrayList<>();
        }

        /**
         * A single timer slot, index 0, which is the timer the inherited onUpdate and
         * checkPowerState use.
         */
        @Override
        protected List<Integer> getIndexListOfTimerValuesInUse() {
            List<Integer> timerValueIndexList = new ArrayList<>();

            timerValueIndexList.add(0);

            return timerValueIndexList;
        }

        /**
         * The index-0 Relay and index-0 Scr are always present, so the inherited initModulesIfNeed
         * resolves swing and power exactly as it does for Heater2.
         */
        @Override
        protected List<Module> getDefinedModuleList() {
            List<Module> moduleList = new ArrayList<>();

            moduleList.add(new AbstractW31xDevice.Relay(0, 0, 0));

            if (isSpeakerSupported()) {
                moduleList.add(new AbstractW31xDevice.Relay(1, 0, 1));
                moduleList.add(new AbstractW31xDevice.Relay(2, 0, 2));
            }

            moduleList.add(new AbstractW31xDevice.Scr(0, 1, 0));

            if (isColorLedSupported()) {
                moduleList.add(new ColorLed(0, 2));
            }

            if (isSpeakerSupported() && mChannelNumber > 6) {
                moduleList.add(new AbstractW31xDevice.Scr(1, 6, -1));
            }

            return moduleList;
        }

        @Override
        protected List<Group> getDefinedGroupList() {
            List<Group> groupList = new ArrayList<>();

            if (isColorLedSupported()) {
                groupList.add(new SpecialGroup(AbstractW31xDevice.GROUP_INDEX_COLOR_LED));
            }

            return groupList;
        }

        @Override
        protected List<Preset> getDefinedPresetList() {
            List<Preset> presetList = new ArrayList<>();

            if (isColorLedSupported()) {
                for (int i = 0; i < mPresetNumber; i++) {
                    presetList.add(new PresetImpl(i, i, i));
                }
            }

            return presetList;
        }
    }


    /**
     * W318 profile that accepts a single DeviceRevision, built from the same three revision
     * strings as Heater2's profile.
     */
    public static class NewHeaterProfile extends AbstractW318Profile {
        private static final String TAG = "W318Profile";

        public static final float W318_HW8_1 = 8.1f;
        public static final float W318_HW8_2 = 8.2f;
        public static final float W318_HW8_3 = 8.3f;
        public static final float W318_FW3_7 = 3.7f;

        private static final String HEATER_FIRMWARE_REVISION_PREFIX = "CHANGZHOU-SOUND-DRAGON-FW";
        private static final String HEATER_HARDWARE_REVISION_PREFIX = ".+";
        private static final String HEATER_SOFTWARE_REVISION_PREFIX = ".+";

        @Override
        protected String getTag() {
            return TAG;
        }

        @Override
        protected List<DeviceRevision> getDeviceRevisionListInternal() {
            List<DeviceRevision> deviceRevisionList = new ArrayList<>();

            deviceRevisionList.add(new DeviceRevision(HEATER_HARDWARE_REVISION_PREFIX, HEATER_FIRMWARE_REVISION_PREFIX, HEATER_SOFTWARE_REVISION_PREFIX));

            return deviceRevisionList;
        }
    }
}
