/*
 * Adapts the Heater interface onto a wrapped W31x device, mW31xDevice, and forwards most calls to
 * it unchanged. initListener registers this object as the wrapped device's listener, so every
 * device event passes through onUpdate. onUpdate translates power-control and W31x events into
 * Heater events and hands them to the external listener. When the device reports CONNECTED, the
 * index-0 SCR (power), its timer and the index-0 relay (swing) are picked from the device's module
 * list. When it reports DISCONNECTING they are cleared, so power, timer and swing calls read 0 or
 * false, or do nothing, outside a connection. Constructors build the wrapped device first and then
 * call initOthers, which reads the countdown limits from integer resources.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.base.connector.BleConnector;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.device.task.TaskHandler;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.ble.service.w31x.AbstractW31xDevice;
import com.zalrirel.android.ble.service.w31x.profile.AbstractW31xProfile;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.List;

public class Heater2 extends Heater implements BleDevice.Listener {
    /**
     * Built once in initOthers from the device address; it stays null for an object made with the
     * no-arg constructor until initOthers runs.
     */
    private String TAG;

    /**
     * Package-private so subclass constructors can put their own device type here before calling
     * initOthers.
     */
    AbstractW31xDevice mW31xDevice;

    /**
     * Receives the translated events from onUpdate; it must be set through initListener before the
     * wrapped device emits updates, because onUpdate calls it without a null check.
     */
    private BleDevice.Listener mExternalListener;

    /**
     * Set from the module list on CONNECTED and reset to null on DISCONNECTING, so a null value
     * means no live connection.
     */
    private AbstractW31xDevice.Scr mHeaterScr;
    /**
     * Both bounds are in minutes; setHeaterTimerSeconds multiplies them by 60 to compare with
     * seconds.
     */
    private int COUNTDOWN_MINUTES_MIN_VALUE, COUNTDOWN_MINUTES_MAX_VALUE;
    /**
     * Null means no power value has been seen since the last connect, which makes checkPowerState
     * query the timer on the first update.
     */
    private Integer mLastPower;
    private AbstractPowerControlDevice.TimerType1 mHeaterTimer;
    /**
     * Relay module index 0 is used as the swing switch.
     */
    private AbstractW31xDevice.Relay mSwingRelay;

    /**
     * Wraps a device found by scanning; initOthers must follow, because it reads the address from
     * mW31xDevice.
     */
    Heater2(Context context, BluetoothDevice device, int rssi, boolean available, Looper looper, boolean quitLooperWhenDestroy) {
        mW31xDevice = new NewHeater(context, device, rssi, available, looper, quitLooperWhenDestroy);

        initOthers(context);
    }

    /**
     * Wraps a device known only by name and address; auto-connect is set on the wrapped device
     * before initOthers runs.
     */
    Heater2(Context context, String name, String address, int lastPower, boolean autoConnect, Looper looper, boolean quitLooperWhenDestroy) {
        mW31xDevice = new NewHeater(context, name, address, looper, quitLooperWhenDestroy);

        mW31xDevice.setAutoConnect(autoConnect);

        initOthers(context);
    }

    /**
     * Leaves mW31xDevice null; the subclass constructors reach this implicitly and then assign the
     * device themselves.
     */
    Heater2() {
    }

    /**
     * getAddress delegates to mW31xDevice, so the device has to exist before this runs. The
     * resources are looked up by name through getIdentifier, so both integer entries must exist in
     * the app package, or getInteger throws Resources.NotFoundException.
     */
    void initOthers(Context context) {
        if (TAG == null) {
            TAG = "Heater2[" + getAddress() + "]";
        }

        Resources resources = context.getResources();
        COUNTDOWN_MINUTES_MIN_VALUE = resources.getInteger(resources.getIdentifier("heater2_countdown_minutes_min_value","integer",context.getPackageName()));
        COUNTDOWN_MINUTES_MAX_VALUE = resources.getInteger(resources.getIdentifier("heater2_countdown_minutes_max_value","integer",context.getPackageName()));
    }

    public AbstractW31xDevice getNewHeater() {
        return mW31xDevice;
    }

    @Override
    public Handler getHandler() {
        throw new RuntimeException();
    }

    @Override
    public void notifyError(int error, boolean check) {
        throw new RuntimeException();
    }

    /**
     * Bluetooth bond, adapter and scan callbacks go straight to the wrapped device, which owns the
     * connection logic.
     */
    @Override
    public void onBondStateChanged(int state) {
        mW31xDevice.onBondStateChanged(state);
    }

    @Override
    public void onBleStateChanged(boolean ableToWork) {
        mW31xDevice.onBleStateChanged(ableToWork);
    }

    @Override
    public void onScanned(BluetoothDevice device, int rssi) {
        mW31xDevice.onScanned(device, rssi);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void notifyListener(int what, Object object) {
        throw new RuntimeException();
    }

    @Override
    public BleDevice.Listener getListener() {
        throw new RuntimeException();
    }

    /**
     * Fixed at 100 whatever was passed to the constructor, so powerOn always requests power 100.
     */
    @Override
    public int getLastPower() {
        return 100;
    }

    /**
     * Returns the timer's mTime while connected and 0 otherwise.
     */
    @Override
    public int getHeaterTimerSeconds() {
        return mHeaterTimer != null ? mHeaterTimer.mTime : 0;
    }

    /**
     * Accepts only seconds within [min*60, max*60]. For example, with limits of 1 and 60 minutes,
     * 30 is rejected and reported as SET_TIMER_WRONG_VALUE through the wrapped device, while 1800
     * is passed to changeTimer. Outside a connection the call does nothing and reports nothing.
     */
    @Override
    public void setHeaterTimerSeconds(int time) {
        LogExt.d(TAG, "setHeaterTimerSeconds(" + time + ")");

        if (mHeaterTimer != null) {
            if (time >= COUNTDOWN_MINUTES_MIN_VALUE * 60 && time <= COUNTDOWN_MINUTES_MAX_VALUE * 60) {
                mHeaterTimer.changeTimer(time, 0);
            }
            else {
                mW31xDevice.notifyError(Heater.Error.SET_TIMER_WRONG_VALUE, false);
            }
        }
    }

    /**
     * Reported in minutes, unlike the timer getter and setter, which use seconds.
     */
    @Override
    public int getHeaterTimerMaxMinutes() {
        return COUNTDOWN_MINUTES_MAX_VALUE;
    }

    /**
     * Ignored while no SCR is resolved; otherwise it sets the SCR to getLastPower, which is 100.
     */
    @Override
    public void powerOn() {
        if (mHeaterScr != null) {
            mHeaterScr.change(getLastPower());
        }
    }

    /**
     * Returns 0 when not connected, the same value as a heater that is off.
     */
    @Override
    public int getPower() {
        return mHeaterScr != null ? mHeaterScr.getValue() : 0;
    }

    @Override
    public void setPower(int power) {
        if (mHeaterScr != null) {
            mHeaterScr.change(power);
        }
    }

    @Override
    public Profile getProfile() {
        return mW31xDevice.getProfile();
    }

    @Override
    public int getTiltSensitivity() {
        return mW31xDevice.getTiltSensitivity();
    }

    @Override
    public void setTiltSensitivity(int sensitivity) {
        mW31xDevice.setTiltSensitivity(sensitivity);
    }

    /**
     * Only these four wrapped states count as available; any other state returns false.
     */
    @Override
    public boolean isAvailable() {
        switch (mW31xDevice.getState()) {
            case BleDevice.State.AVAILABLE:
            case BleDevice.State.CONNECTING:
            case BleDevice.State.CONNECTED:
            case BleDevice.State.DISCONNECTING:
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean isConnected() {
        return mW31xDevice.getState() == BleDevice.State.CONNECTED;
    }

    @Override
    public boolean isIndicatorLedOn() {
        return mW31xDevice.isIndicatorOn();
    }

    @Override
    public boolean isTimerSupported() {
        throw new RuntimeException();
    }

    @Override
    public boolean isDimmerSupported() {
        throw new RuntimeException();
    }

    @Override
    public boolean isIndicatorLedSupported() {
        return mW31xDevice.isIndicatorSupported();
    }

    @Override
    public boolean isColorSupported() {
        throw new RuntimeException();
    }

    /**
     * False while not connected, even if the device's swing was on.
     */
    @Override
    public boolean isSwingOn() {
        return mSwingRelay != null && mSwingRelay.isOn();
    }

    @Override
    public boolean isSwingSupported() {
        return mW31xDevice.isSwingSupported();
    }

    @Override
    public boolean isTiltSupported() {
        return mW31xDevice.isTiltSupported();
    }

    @Override
    public boolean isTiltTriggered() {
        return mW31xDevice.isTiltTriggered();
    }

    @Override
    public boolean isBluetoothControlSupported() {
        return mW31xDevice.isBluetoothControlSupported();
    }

    @Override
    public boolean isBluetoothControl() {
        return mW31xDevice.isBluetoothControl();
    }

    @Override
    public void setBluetoothControl(boolean control) {
        mW31xDevice.setBluetoothControl(control);
    }

    @Override
    public boolean isAutomaticTimerSupported() {
        return mW31xDevice.isAutomaticTimerSupported();
    }

    @Override
    public boolean isAutomaticTimerOn() {
        return mW31xDevice.isAutomaticTimerOn();
    }

    @Override
    public void setAutomaticTimer(boolean on) {
        mW31xDevice.setAutomaticTimer(on);
    }

    @Override
    public boolean isTimerUnitSupported() {
        return mW31xDevice.isTimerUnitSupported();
    }

    @Override
    public boolean isTimerUnitOn() {
        return mW31xDevice.isTimerUnitOn();
    }

    @Override
    public boolean isAutoConnect() {
        return mW31xDevice.isAutoConnect();
    }


    @Override
    public void setAutoConnect(boolean on) {
        mW31xDevice.setAutoConnect(on);
    }

    @Override
    public void cancelFirmwareUpdate() {
        mW31xDevice.cancelFirmwareUpdate();
    }

    @Override
    public void changePassword(String oldPassword, String newPassword) {
        mW31xDevice.changePassword(oldPassword, newPassword);
    }

    @Override
    public void connect() {
        mW31xDevice.connect();
    }

    @Override
    public void createPassword(String password) {
        mW31xDevice.createPassword(password);
    }

    @Override
    public void destroy() {
        mW31xDevice.destroy();
    }

    @Override
    public void disconnect() {
        mW31xDevice.disconnect();
    }

    @Override
    public BleConnector getConnector() {
        throw new RuntimeException();
    }

    @Override
    public Context getContext() {
        throw new RuntimeException();
    }

    @Override
    public String getAddress() {
        return mW31xDevice.getAddress();
    }

    @Override
    public String getName() {
        return mW31xDevice.getName();
    }

    @Override
    public void setName(String name) {
        mW31xDevice.setName(name);
    }

    @Override
    public int getRssi() {
        return mW31xDevice.getRssi();
    }

    @Override
    public String getFirmwareRevision() {
        return mW31xDevice.getFirmwareRevision();
    }

    @Override
    public String getHardwareRevision() {
        return mW31xDevice.getHardwareRevision();
    }

    @Override
    public String getSoftwareRevision() {
        return mW31xDevice.getSoftwareRevision();
    }

    @Override
    public int getState() {
        return mW31xDevice.getState();
    }

    @Override
    public TaskHandler getTaskHandlerOfConnectedState() {
        throw new RuntimeException();
    }

    @Override
    public TaskHandler getTaskHandlerOfConnectingState() {
        throw new RuntimeException();
    }

    @Override
    public TaskHandler getTaskHandlerOfDisconnectingState() {
        throw new RuntimeException();
    }

    @Override
    public synchronized void handleMessage(Message msg) {
        throw new RuntimeException();
    }

    @Override
    public void handleNotification(TaskHandler taskHandler, CharacteristicData characteristicData) {
        throw new RuntimeException();
    }

    @Override
    public void handleTaskOnDone(TaskHandler taskHandler, Task task) {
        throw new RuntimeException();
    }

    @Override
    public void handleTaskOnError(TaskHandler taskHandler, Task task, int error) {
        throw new RuntimeException();
    }

    @Override
    public boolean hasRecord() {
        return mW31xDevice.hasRecord();
    }

    @Override
    public void initConnector(BleConnector connector) {
        mW31xDevice.initConnector(connector);
    }

    /**
     * Keeps the caller's listener and puts this object in its place on the wrapped device, so
     * events reach the caller only after translation in onUpdate.
     */
    @Override
    public void initListener(BleDevice.Listener listener) {
        mExternalListener = listener;

        mW31xDevice.initListener(this);
    }

    @Override
    public boolean isDataLoaded() {
        return mW31xDevice.isDataLoaded();
    }

    @Override
    public void pause() {
        mW31xDevice.pause();
    }

    @Override
    public void resetTilt() {
        mW31xDevice.resetTilt();
    }

    @Override
    public void resume() {
        mW31xDevice.resume();
    }

    @Override
    public void setHasRecord(boolean has) {
        mW31xDevice.setHasRecord(has);
    }

    @Override
    public void setIndicator(boolean on) {
        mW31xDevice.setIndicator(on);
    }

    @Override
    public void startFirmwareUpdate(String fileName) {
        mW31xDevice.startFirmwareUpdate(fileName);
    }

    @Override
    public boolean supportAdjustSecurityLevel() {
        return mW31xDevice.supportAdjustSecurityLevel();
    }

    /**
     * Ignored while not connected, because the swing relay is resolved only on CONNECTED.
     */
    @Override
    public void setSwing(boolean swing) {
        if (mSwingRelay != null) {
            mSwingRelay.setOn(swing);
        }
    }

    @Override
    public void verifyPassword(String password) {
        mW31xDevice.verifyPassword(password);
    }

    @Override
    public void setRefreshRssi(boolean refresh) {
        mW31xDevice.setRefreshRssi(refresh);
    }

    // Translates events of the wrapped W31x device into heater events for the external listener
    @Override
    public void onUpdate(BleDevice device, int event, Object object) {
        // Drops events from any device other than the wrapped one.
        if (device != mW31xDevice) {
            return;
        }

        switch (event) {
            case BleDevice.UpdateType.STATE:
                int state = (Integer) object;

                switch (state) {
                    case BleDevice.State.CONNECTED:
                        // Modules are resolved before the state is forwarded, so a listener
                        // reacting to CONNECTED can already read power, timer and swing.
                        initModulesIfNeed();
                        break;

                    case BleDevice.State.DISCONNECTING:
                        // Handles are cleared before DISCONNECTING is forwarded, so listeners see
                        // 0 or false from that point on.
                        cleanModules();
                        break;
                }

                mExternalListener.onUpdate(this, BleDevice.UpdateType.STATE, object);
                break;

            case AbstractPowerControlDevice.UpdateType.CHANNEL_VALUE:
                // The event object identifies which module changed. A heater SCR change is
                // reported as POWER with its current value and is then checked for an on/off
                // transition.
                if (object == mHeaterScr) {
                    int power = mHeaterScr.getValue();
                    mExternalListener.onUpdate(this, Heater.UpdateType.POWER, power);
                    checkPowerState(power);
                }
                else if (object == mSwingRelay) {
                    // Swing changes are forwarded only on devices that report swing support.
                    if (isSwingSupported()) {
                        mExternalListener.onUpdate(this, Heater.UpdateType.SWING, mSwingRelay.isOn());
                    }
                }
                else {
                    // For any other object, POWER is sent, then SWING if supported, then the
                    // original event unchanged, and finally the power transition is checked. This
                    // path reads mHeaterScr without a null check.
                    int power = mHeaterScr.getValue();
                    mExternalListener.onUpdate(this, Heater.UpdateType.POWER, power);

                    if (isSwingSupported()) {
                        mExternalListener.onUpdate(this, Heater.UpdateType.SWING, mSwingRelay.isOn());
                    }

                    mExternalListener.onUpdate(this, event, object);
                    checkPowerState(power);
                }
                break;

            case AbstractPowerControlDevice.UpdateType.TIMER:
                // mTime is multiplied by 1000 before it is sent; for example, 90 becomes 90000.
                mExternalListener.onUpdate(this, Heater.UpdateType.HEATER_TIMER, mHeaterTimer.mTime * 1000);
                break;

            case AbstractW31xDevice.UpdateType.INDICATOR:
                // Indicator updates are forwarded only when the indicator LED is supported.
                if (isIndicatorLedSupported()) {
                    mExternalListener.onUpdate(this, Heater.UpdateType.INDICATOR, object);
                }
                break;

            case AbstractW31xDevice.UpdateType.TILT_SENSITIVITY:
                mExternalListener.onUpdate(this, Heater.UpdateType.TILT_SENSITIVITY, object);
                break;

            case AbstractW31xDevice.UpdateType.TILT:
                mExternalListener.onUpdate(this, Heater.UpdateType.TILT, object);
                break;

            default:
                // Any event not translated above is forwarded unchanged, with this wrapper as its
                // source.
                mExternalListener.onUpdate(this, event, object);
                break;
        }
    }

    /**
     * Queries the heater timer on the first reading after a connect and whenever power crosses
     * zero. For example, 0 to 40 queries, 40 to 60 does not, and 60 to 0 queries. The new value is
     * then stored for the next comparison.
     */
    private void checkPowerState(int power) {
        // if heater stop or start, we should check its timer
        if (mLastPower == null
            || (mLastPower == 0 && power != 0)
            || (mLastPower != 0 && power == 0)) {
            mW31xDevice.queryTimer(mHeaterTimer.getIndex());
        }

        mLastPower = power;
    }

    /**
     * Runs on every CONNECTED. An index-0 SCR becomes the power module, and its timer is cast to
     * TimerType1. An index-0 relay becomes the swing module. The continue skips the relay test for
     * an SCR. If several modules match, the last one in the list wins.
     */
    private void initModulesIfNeed() {
        for (AbstractPowerControlDevice.Module module : mW31xDevice.getModuleList()) {
            if (module instanceof AbstractW31xDevice.Scr && module.getIndex() == 0) {
                mHeaterScr = (AbstractW31xDevice.Scr) module;
                mHeaterTimer = (AbstractPowerControlDevice.TimerType1) mHeaterScr.getTimer();
                continue;
            }

            if (module instanceof AbstractW31xDevice.Relay && module.getIndex() == 0) {
                mSwingRelay = (AbstractW31xDevice.Relay) module;
            }
        }
    }

    /**
     * Resetting mLastPower makes the first power update after a reconnect query the timer again.
     */
    private void cleanModules() {
        mHeaterScr = null;
        mHeaterTimer = null;
        mSwingRelay = null;
        mLastPower = null;
    }


    /**
     * W31x device variant that defines the heater's modules, groups, presets and timer slots, and
     * the profile used to recognise it.
     */
    public static class NewHeater extends AbstractW31xDevice {
        /**
         * Kept separate from the outer TAG because the base class reads it through getTag.
         */
        private String TAG;

        public NewHeater(Context context, BluetoothDevice device, int rssi, boolean available, Looper looper, boolean quitLooperWhenDestroy) {
            super(context, device, rssi, available, looper, quitLooperWhenDestroy);

            initOthers();
        }

        public NewHeater(Context context, String name, String address, Looper looper, boolean quitLooperWhenDestroy) {
            super(context, name, address, looper, quitLooperWhenDestroy);

            initOthers();
        }

        /**
         * getAddress comes from the superclass and is already usable here, because the super
         * constructor has run.
         */
        private void initOthers() {
            if (TAG == null) {
                TAG = "Heater2[" + getAddress() + "]";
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

        /**
         * Uses indices 0 to mPresetNumber-1 only when a colour LED is supported; otherwise the
         * list is empty.
         */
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

        /**
         * Same rule as the preset values, bounded by mPresetNameNumber instead.
         */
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
         * Only timer index 0 is in use, matching the single timer taken from the heater SCR.
         */
        @Override
        protected List<Integer> getIndexListOfTimerValuesInUse() {
            List<Integer> timerValueIndexList = new ArrayList<>();

            timerValueIndexList.add(0);

            return timerValueIndexList;
        }

        /**
         * Relay index 0 and Scr index 0 are always defined, and initModulesIfNeed depends on them.
         * Relays 1 and 2 need speaker support. ColorLed needs colour-LED support. The second Scr
         * needs speaker support and mChannelNumber above 6.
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

            // The colour-LED group is the only group, and only on devices with a colour LED.
            if (isColorLedSupported()) {
                groupList.add(new SpecialGroup(AbstractW31xDevice.GROUP_INDEX_COLOR_LED));
            }

            return groupList;
        }

        @Override
        protected List<Preset> getDefinedPresetList() {
            List<Preset> presetList = new ArrayList<>();

            if (isColorLedSupported()) {
                // Creates one PresetImpl per preset slot, passing the slot number i for all three
                // arguments.
                for (int i = 0; i < mPresetNumber; i++) {
                    presetList.add(new PresetImpl(i, i, i));
                }
            }

            return presetList;
        }
    }


    /**
     * Profile that accepts a single DeviceRevision, built from the hardware, firmware and software
     * revision strings below.
     */
    public static class NewHeaterProfile extends AbstractW31xProfile {
        private static final String TAG = "W31xProfile";

        public static final float W311_HARDWARE_VERSION = 5.0f;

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
