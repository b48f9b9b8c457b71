/*
 * Models a Bluetooth LE heater that shares its password, pairing and naming logic with its parent
 * class and adds power, countdown timer, tilt sensor, indicator LED and swing control. Public
 * setters check their input and post a message to mHandler. While connected, ConnectedTaskHandler
 * turns each message into a device task. Finished tasks come back through handleTaskOnDone, which
 * updates the cached fields and tells listeners. While connecting, ConnectingTaskHandler runs a
 * fixed chain of read tasks, and their results update state without listener callbacks. After
 * connecting, power, timer and swing are polled again about once a second.
 */
package com.zalrirel.android.ble.service.heater;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.task.AbstractConnectedTaskHandler;
import com.zalrirel.android.ble.base.device.password.task.AbstractConnectingTaskHandler;
import com.zalrirel.android.ble.base.device.password.task.CreateBondTask2;
import com.zalrirel.android.ble.base.device.task.ConnectTask;
import com.zalrirel.android.ble.base.device.task.DiscoverTask2;
import com.zalrirel.android.ble.base.device.task.RemoveBondTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.device.task.TaskHandler;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.service.heater.profile.FeatureStateCharacteristic;
import com.zalrirel.android.ble.service.heater.profile.HeaterProfile;
import com.zalrirel.android.ble.service.heater.task.ChangePasswordTask;
import com.zalrirel.android.ble.service.heater.task.CheckFeatureStateTask;
import com.zalrirel.android.ble.service.heater.task.CheckPasswordTask;
import com.zalrirel.android.ble.service.heater.task.CreatePasswordTask;
import com.zalrirel.android.ble.service.heater.task.EnableTiltNotificationTask;
import com.zalrirel.android.ble.service.heater.task.ReadHeaterTimerTask;
import com.zalrirel.android.ble.service.heater.task.ReadNameTask;
import com.zalrirel.android.ble.service.heater.task.ReadOtherFeatureStateTask;
import com.zalrirel.android.ble.service.heater.task.ReadPowerTask;
import com.zalrirel.android.ble.service.heater.task.ReadSwingTask;
import com.zalrirel.android.ble.service.heater.task.ReadTiltSensitivityTask2;
import com.zalrirel.android.ble.service.heater.task.ResetTiltTask;
import com.zalrirel.android.ble.service.heater.task.SetIndicatorTask;
import com.zalrirel.android.ble.service.heater.task.SetSwingTask;
import com.zalrirel.android.ble.service.heater.task.VerifyPasswordTask;
import com.zalrirel.android.ble.service.heater.task.WriteHeaterTimerTask;
import com.zalrirel.android.ble.service.heater.task.WriteNameTask;
import com.zalrirel.android.ble.service.heater.task.WritePowerTask;
import com.zalrirel.android.ble.service.heater.task.WriteTiltSensitivityTask;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;

import java.util.LinkedHashMap;

/**
 * Caches the last known device values and notifies listeners only when a value actually changes.
 * Device limits come from integer resources loaded in initOthers, so every constructor except the
 * protected no-arg one must run that method before any setter is used.
 */
public class Heater extends AbstractPasswordBleDevice {
    /**
     * SharedPreferences file that stores one tilt sensitivity per device, keyed by Bluetooth
     * address; it is only written for devices where isCsrChipset() is true.
     */
    private static final String FILE_NAME = "tilt_sensitivity.conf";

    // Handler message
    private static final int MSG_SET_POWER = 1700;
    /**
     * The codes are not in numeric order by name, but each is distinct; consumeMessage switches on
     * them, so a new code must not clash with one the parent handler consumes.
     */
    private static final int MSG_REFRESH_POWER = 1702;
    private static final int MSG_SET_HEATER_TIMER = 1701;
    private static final int MSG_REFRESH_HEATER_TIMER = 1703;
    private static final int MSG_SET_TILT_SENSITIVITY = 1704;
    private static final int MSG_SET_INDICATOR = 1705;
    private static final int MSG_RESET_TILT = 1706;
    private static final int MSG_SET_SWING = 1707;
    private static final int MSG_REFRESH_SWING = 1708;

    public static final int TIMER_UNIT = 15;
    /**
     * Listener update codes for this device start at 10700 so they sit above the codes inherited
     * from the parent UpdateType.
     */
    public static class UpdateType extends AbstractPasswordBleDevice.UpdateType {
        private static final int START_INDEX = 10700;
        public static final int TILT = START_INDEX;
        public static final int POWER = START_INDEX + 1;
        public static final int HEATER_TIMER = START_INDEX + 2;
        public static final int TILT_SENSITIVITY = START_INDEX + 3;
        public static final int INDICATOR = START_INDEX + 4;
        public static final int SWING = START_INDEX + 6;
        public static final int AUTO_CONNECT = START_INDEX + 7;
    }
    /**
     * Error codes reported through notifyError; this device's range starts at 20700.
     */
    public static class Error extends AbstractPasswordBleDevice.Error {
        private static final int START_INDEX = 20700;
        public static final int SET_TILT_SENSITIVITY_FAIL = START_INDEX;
        public static final int SET_TILT_SENSITIVITY_WRONG_VALUE = START_INDEX + 1;
        public static final int SET_TIMER_FAIL = START_INDEX + 2;
        public static final int SET_TIMER_WRONG_VALUE = START_INDEX + 3;
        public static final int SET_POWER_FAIL = START_INDEX + 4;
        public static final int SET_POWER_WRONG_VALUE = START_INDEX + 5;
        public static final int SET_INDICATOR_FAIL = START_INDEX + 6;
        public static final int RESET_TILT_FAIL = START_INDEX + 7;
        public static final int SET_SWING_FAIL = START_INDEX + 8;
    }
    /**
     * Created in initOthers; handleNotification also uses it to parse incoming characteristic
     * data.
     */
    private HeaterProfile mProfile;
    private boolean mDimmerSupport;
    private boolean mColorSupport;
    private boolean mTimerSupport;
    /**
     * Last tilt state from the device; it is set by feature state reads, tilt resets and feature
     * state notifications.
     */
    private boolean mTilt;
    /**
     * Held in seconds, while the device reports minutes; handleTaskOnDone multiplies by 60 before
     * storing.
     */
    private int mHeaterTimerSeconds;
    private int mPower;
    /**
     * Last non-zero power, so powerOn can restore it after the heater has been set to 0.
     */
    private int mLastPower;
    private int mTiltSensitivity;
    private boolean mIndicatorLedOn;
    private boolean mSwingOn;

    /**
     * Inclusive limits read from app resources in initOthers; the countdown pair is in minutes and
     * is scaled to seconds in setHeaterTimerSeconds.
     */
    private int POWER_MIN_VALUE;
    private int POWER_MAX_VALUE;
    private int COUNTDOWN_MINUTES_MIN_VALUE;
    private int COUNTDOWN_MINUTES_MAX_VALUE;
    private int TILT_SENSITIVITY_MIN_VALUE;
    private int TILT_SENSITIVITY_MAX_VALUE;

    /**
     * Created lazily, one instance per device, by the getTaskHandlerOf...State methods.
     */
    private TaskHandler mConnectingTaskHandler;
    private TaskHandler mConnectedTaskHandler;


    /**
     * Used for a device found by a scan; it has no stored last power, so powerOn falls back to 80.
     */
    public Heater(Context context, BluetoothDevice bluetoothDevice, int rssi, boolean available, Looper looper, boolean quitLooperWhenDestroy) {
        super(context, bluetoothDevice, rssi, available, looper, quitLooperWhenDestroy);
        // Must be set before initOthers and before any power read, because updatePowerInternal
        // overwrites it only with non-zero values.
        mLastPower = 80;

        initOthers();
    }

    /**
     * Used for a device restored from saved data, with its stored last power and auto-connect
     * flag. setAutoConnect runs before initOthers, so any AUTO_CONNECT notification it sends
     * happens while the profile and TAG are still unset.
     */
    public Heater(Context context, String name, String address, int lastPower, boolean isAutoConnect, Looper looper, boolean quitLooperWhenDestroy) {
        super(context, name, address, looper, quitLooperWhenDestroy);
        mLastPower = lastPower;
        setAutoConnect(isAutoConnect);

        initOthers();
    }

    /**
     * Leaves the profile, TAG and all limits at their default values, since initOthers is not
     * called.
     */
    protected Heater() {
    }

    /**
     * Builds the log tag and profile and loads the six limits used by the setters. getIdentifier
     * returns 0 for a missing resource name, and getInteger(0) then throws
     * Resources.NotFoundException, so construction fails if the app lacks any of these integers.
     */
    private void initOthers() {
        TAG = generateTag();

        mProfile = new HeaterProfile();

        int id;
        // Each limit is looked up by name in the app's own package, so different builds can supply
        // different ranges without code changes.
        id = mContext.getResources().getIdentifier("countdown_minutes_min_value", "integer", mContext.getPackageName());
        COUNTDOWN_MINUTES_MIN_VALUE = mContext.getResources().getInteger(id);

        id = mContext.getResources().getIdentifier("countdown_minutes_max_value", "integer", mContext.getPackageName());
        COUNTDOWN_MINUTES_MAX_VALUE = mContext.getResources().getInteger(id);

        id = mContext.getResources().getIdentifier("tilt_sensitivity_min_value", "integer", mContext.getPackageName());
        TILT_SENSITIVITY_MIN_VALUE = mContext.getResources().getInteger(id);

        id = mContext.getResources().getIdentifier("tilt_sensitivity_max_value", "integer", mContext.getPackageName());
        TILT_SENSITIVITY_MAX_VALUE = mContext.getResources().getInteger(id);

        id = mContext.getResources().getIdentifier("power_min_value", "integer", mContext.getPackageName());
        POWER_MIN_VALUE = mContext.getResources().getInteger(id);

        id = mContext.getResources().getIdentifier("power_max_value", "integer", mContext.getPackageName());
        POWER_MAX_VALUE = mContext.getResources().getInteger(id);
    }

    private String TAG;

    /**
     * Produces a tag like "Heater(<address>)(<hex hash code>)"; the hash part tells apart two
     * Heater objects for the same address in the logs.
     */
    private String generateTag() {
        StringBuilder sb = new StringBuilder("Heater(");
        sb.append(getAddress()).append(")");
        sb.append("(").append(Integer.toHexString(hashCode())).append(")");
        return sb.toString();
    }

    @Override
    public Profile getProfile() {
        return mProfile;
    }

    @Override
    protected TaskHandler getTaskHandlerOfConnectingState() {
        // The handler is created on first request and reused, so any state it keeps lasts across
        // repeated connection attempts on this object.
        if(mConnectingTaskHandler == null) {
            mConnectingTaskHandler = new ConnectingTaskHandler(this);
        }
        return mConnectingTaskHandler;
    }

    @Override
    protected TaskHandler getTaskHandlerOfConnectedState() {
        if(mConnectedTaskHandler == null) {
            mConnectedTaskHandler = new ConnectedTaskHandler(this);
        }
        return mConnectedTaskHandler;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public boolean isDimmerSupported() {
        return mDimmerSupport;
    }

    public boolean isColorSupported() {
        return mColorSupport;
    }

    public boolean isTimerSupported() {
        return mTimerSupport;
    }

    public int getPower() {
        return mPower;
    }

    /**
     * Value in range but equal to the cached power only re-notifies the listener; for example,
     * with mPower 50, setPower(50) sends POWER 50 and writes nothing, while setPower(60) queues a
     * write.
     */
    public void setPower(int percent) {
        LogExt.d(TAG, "setPower(" + percent + ")");

        if(percent < POWER_MIN_VALUE || percent > POWER_MAX_VALUE) {
            notifyError(Error.SET_POWER_WRONG_VALUE, false);
        } else {
            if(percent == mPower) {
                notifyListener(UpdateType.POWER, percent);
            } else {
                // Any earlier power write still in the queue is dropped, so fast repeated calls,
                // such as from a slider, end in a single write of the newest value.
                mHandler.removeMessages(MSG_SET_POWER);
                Attachments attachments = new Attachments();
                attachments.put("attachments.key.integer", percent);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_POWER, attachments));
            }
        }
    }

    public int getLastPower() {
        return mLastPower;
    }

    public int getHeaterTimerMaxMinutes() {
        return COUNTDOWN_MINUTES_MAX_VALUE;
    }

    public int getHeaterTimerSeconds() {
        return mHeaterTimerSeconds;
    }

    /**
     * Takes seconds but checks them against the minute limits times 60; for example, with limits
     * of 1 and 60 minutes, only 60 to 3600 passes. There is no equal-value shortcut, so a valid
     * call always queues a write.
     */
    public void setHeaterTimerSeconds(int time) {
        LogExt.d(TAG, "setHeaterTimerSeconds(" + time + ")");

        if(time < COUNTDOWN_MINUTES_MIN_VALUE * 60 || time > COUNTDOWN_MINUTES_MAX_VALUE * 60) {
            notifyError(Error.SET_TIMER_WRONG_VALUE, false);
        } else {
            mHandler.removeMessages(MSG_SET_HEATER_TIMER);
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.integer", time);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_HEATER_TIMER, attachments));
        }
    }

    public int getTiltSensitivity() {
        return mTiltSensitivity;
    }

    /**
     * Same pattern as setPower: out of range gives SET_TILT_SENSITIVITY_WRONG_VALUE, an unchanged
     * value only re-notifies, and any other value replaces any queued sensitivity write.
     */
    public void setTiltSensitivity(int sensitivity) {
        LogExt.d(TAG, "setTiltSensitivity(" + sensitivity + ")");

        if(sensitivity < TILT_SENSITIVITY_MIN_VALUE || sensitivity > TILT_SENSITIVITY_MAX_VALUE) {
            notifyError(Error.SET_TILT_SENSITIVITY_WRONG_VALUE, false);
        } else {
            if(sensitivity == mTiltSensitivity) {
                notifyListener(UpdateType.TILT_SENSITIVITY, sensitivity);
            } else {
                mHandler.removeMessages(MSG_SET_TILT_SENSITIVITY);
                Attachments attachments = new Attachments();
                attachments.put("attachments.key.integer", sensitivity);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TILT_SENSITIVITY, attachments));
            }
        }
    }

    public boolean isTiltTriggered() {
        return mTilt;
    }

    public boolean isIndicatorLedOn() {
        return mIndicatorLedOn;
    }

    /**
     * Only the CONNECTED state counts; CONNECTING and DISCONNECTING return false here while
     * isAvailable still returns true for them.
     */
    @Override
    public boolean isConnected() {
        return getState() == BleDevice.State.CONNECTED;
    }

    @Override
    public boolean isAvailable() {
        int state = getState();
        return state == BleDevice.State.AVAILABLE
                || state == BleDevice.State.CONNECTING
                || state == BleDevice.State.CONNECTED
                || state == BleDevice.State.DISCONNECTING;
    }

    /**
     * Skips the range and equality checks in setPower and writes mLastPower as it is, for example
     * 80 on a scanned device whose power was never non-zero.
     */
    public void powerOn() {
        LogExt.d(TAG, "powerOn()");
        mHandler.removeMessages(MSG_SET_POWER);
        Attachments attachments = new Attachments();
        attachments.put("attachments.key.integer", mLastPower);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_POWER, attachments));
    }

    public void setIndicator(boolean on) {
        LogExt.d(TAG, "setIndicator(" + on + ")");
        mHandler.removeMessages(MSG_SET_INDICATOR);
        Attachments attachments = new Attachments();
        attachments.put("attachments.key.boolean", on);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_INDICATOR, attachments));
    }

    public boolean isIndicatorLedSupported() {
        return true;
    }

    /**
     * The security level is kept in the product information service, which the heater profile
     * does not have.
     */
    @Override
    public boolean supportAdjustSecurityLevel() {
        return false;
    }

    /**
     * Sends no payload; the device reports the resulting tilt state, which handleTaskOnDone
     * applies through updateTiltInternal.
     */
    public void resetTilt() {
        LogExt.d(TAG, "resetTilt()");
        mHandler.removeMessages(MSG_RESET_TILT);
        mHandler.sendEmptyMessage(MSG_RESET_TILT);
    }

    public boolean isAutomaticTimerSupported() {
        return false;
    }

    public boolean isAutomaticTimerOn() {
        return false;
    }

    public void setAutomaticTimer(boolean on) {

    }

    public boolean isTimerUnitSupported() {
        return false;
    }

    public boolean isTimerUnitOn() {
        return false;
    }

    public boolean isBluetoothControlSupported() {
        return false;
    }

    public boolean isBluetoothControl() {
        return false;
    }

    public void setBluetoothControl(boolean on) {

    }

    public boolean isSwingOn() {
        return mSwingOn;
    }

    /**
     * Without swing support, meaning hardware version 3.1, the call fails at once with
     * SET_SWING_FAIL and nothing is queued.
     */
    public void setSwing(boolean on) {
        LogExt.d(TAG, "toggleSwing()");

        if(isSwingSupported()) {
            mHandler.removeMessages(MSG_SET_SWING);
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.boolean", on);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_SWING, attachments));
        } else {
            notifyError(Error.SET_SWING_FAIL, false);
        }
    }

    /**
     * Returns -1 when no value has been stored for this address.
     */
    private int getSavedTiltSensitivity() {
        SharedPreferences sp = getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        int sensitivity = sp.getInt(getAddress(), -1);
        LogExt.d(TAG, "getSavedTiltSensitivity() returns " + sensitivity);
        return sensitivity;
    }

    /**
     * apply() writes to disk in the background, so a read right after this call in the same
     * process still sees the new value.
     */
    private void saveTiltSensitivity(int sensitivity) {
        LogExt.d(TAG, "saveTiltSensitivity(" + sensitivity + ")");
        SharedPreferences sp = getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().putInt(getAddress(), sensitivity).apply();
    }

    /**
     * Each update...Internal method follows the same rule: store the value and notify only if it
     * changed, and skip the notification when silent is set, which handleTaskOnDone sets while the
     * connect-time task chain is running.
     */
    private void updateTiltInternal(boolean tilt, boolean silent) {
        LogExt.d(TAG, "updateTiltInternal(" + tilt + ", " + silent + ")");

        if(mTilt != tilt) {
            mTilt = tilt;

            if(!silent) {
                notifyListener(UpdateType.TILT, mTilt);
            }
        } else {
            LogExt.d(TAG, "no change, do nothing");
        }
    }

    private void updatePowerInternal(int power, boolean silent) {
        LogExt.d(TAG, "updatePowerInternal(" + power + ", " + silent + ")");

        if(mPower != power) {
            mPower = power;

            // A reading of 0 leaves mLastPower as it was; for example, going from 70 to 0 keeps
            // 70, so powerOn restores 70.
            if(mPower != 0) {
                mLastPower = mPower;
            }

            if(!silent) {
                notifyListener(UpdateType.POWER, mPower);
            }
        } else {
            LogExt.d(TAG, "no change, do nothing");
        }
    }

    /**
     * Takes seconds; callers convert the device's minutes first.
     */
    private void updateHeaterTimerInternal(int seconds, boolean silent) {
        LogExt.d(TAG, "updateHeaterTimerInternal(" + seconds + ", " + silent + ")");

        if(mHeaterTimerSeconds != seconds) {
            mHeaterTimerSeconds = seconds;
            if(!silent) {
                notifyListener(UpdateType.HEATER_TIMER, mHeaterTimerSeconds);
            }
        } else {
            LogExt.d(TAG, "no change, do nothing");
        }
    }

    private void updateTiltSensitivityInternal(int sensitivity, boolean silent) {
        LogExt.d(TAG, "updateTiltSensitivityInternal(" + sensitivity + ", " + silent + ")");
        if(mTiltSensitivity != sensitivity) {
            mTiltSensitivity = sensitivity;
            if(!silent) {
                notifyListener(UpdateType.TILT_SENSITIVITY, sensitivity);
            }
        } else {
            LogExt.d(TAG, "no change, do nothing");
        }
    }

    private void updateIndicatorInternal(boolean indicatorLedOn, boolean silent) {
        LogExt.d(TAG, "updateIndicatorInternal(" + indicatorLedOn + ", " + silent + ")");
        if(mIndicatorLedOn != indicatorLedOn) {
            mIndicatorLedOn = indicatorLedOn;
            if(!silent) {
                notifyListener(UpdateType.INDICATOR, mIndicatorLedOn);
            }
        } else {
            LogExt.d(TAG, "no change, do nothing");
        }
    }

    private void updateSwingInternal(boolean swingOn, boolean silent) {
        LogExt.d(TAG, "updateSwingInternal(" + swingOn + ", " + silent + ")");
        if(mSwingOn != swingOn) {
            mSwingOn = swingOn;
            if(!silent) {
                notifyListener(UpdateType.SWING, mSwingOn);
            }
        } else {
            LogExt.d(TAG, "no change, do nothing");
        }
    }

    /**
     * Notifies AUTO_CONNECT only on a real change, so the call that ConnectedTaskHandler.start
     * makes on every connection sends nothing once the flag is already true.
     */
    @Override
    public void setAutoConnect(boolean isAutoConnect) {
        if(isAutoConnect() != isAutoConnect) {
            super.setAutoConnect(isAutoConnect);
            notifyListener(UpdateType.AUTO_CONNECT, isAutoConnect);
        }
    }

    /**
     * Sends each finished task's result to the matching update...Internal method. Read and write
     * tasks for the same value end in the same update, so a write confirmed by the device updates
     * the cache just like a read. Unknown tasks go to the parent class.
     */
    @Override
    protected void handleTaskOnDone(TaskHandler taskHandler, Task task) {
        // Results that arrive before the connect-time chain ends are applied silently;
        // ConnectedTaskHandler.start later re-reports a triggered tilt, and polling re-reads the
        // other values.
        boolean silent = !taskHandler.isPredefinedTaskOver();

        if(task instanceof ReadNameTask) {
            String name = ((ReadNameTask) task).getResult().getName();
            updateNameInternal(name, silent);
        } else if(task instanceof ReadPowerTask) {
            int power = ((ReadPowerTask)task).getResult().getPower();
            updatePowerInternal(power, silent);
        } else if(task instanceof ReadHeaterTimerTask) {
            // For example, 30 minutes from the device is stored as 1800 seconds.
            int timer = ((ReadHeaterTimerTask)task).getResult().getCountdownMinutes();
            updateHeaterTimerInternal(timer * 60, silent);
        } else if(task instanceof ReadTiltSensitivityTask2) {
            // On those chipsets the read result is also saved per address, and the
            // ConnectingTaskHandler hands that saved value to the next ReadTiltSensitivityTask2.
            if(isCsrChipset()) {
                saveTiltSensitivity(((ReadTiltSensitivityTask2) task).getResult());
            }
            updateTiltSensitivityInternal(((ReadTiltSensitivityTask2) task).getResult(), silent);
        } else if(task instanceof ReadOtherFeatureStateTask) {
            FeatureStateCharacteristic featureState = ((ReadOtherFeatureStateTask)task).getResult();
            updateTiltInternal(featureState.isTiltTriggered(), silent);
            updateIndicatorInternal(featureState.isIndicatorLedOn(), silent);
        } else if(task instanceof ReadSwingTask) {
            boolean swingOn = ((ReadSwingTask)task).getResult().isSwingOn();
            updateSwingInternal(swingOn, silent);
        } else if(task instanceof ChangePasswordTask) {
            String newPassword = ((ChangePasswordTask)task).getResult();
            updatePasswordInternal(newPassword, silent);
        }

        // 处理当设置完成后（写入设备后）的回调
        else if(task instanceof WriteNameTask) {
            String name = ((WriteNameTask) task).getResult().getName();
            updateNameInternal(name, silent);
        } else if(task instanceof WritePowerTask) {
            int power = ((WritePowerTask)task).getResult().getPower();
            updatePowerInternal(power, silent);
        } else if(task instanceof WriteHeaterTimerTask) {
            int timer = ((WriteHeaterTimerTask)task).getResult().getCountdownMinutes();
            updateHeaterTimerInternal(timer * 60, silent);
        } else if(task instanceof WriteTiltSensitivityTask) {
            if(isCsrChipset()) {
                saveTiltSensitivity(((WriteTiltSensitivityTask) task).getResult().getTiltSensitivity());
            }
            updateTiltSensitivityInternal(((WriteTiltSensitivityTask)task).getResult().getTiltSensitivity(), silent);
        } else if(task instanceof SetIndicatorTask) {
            updateIndicatorInternal(((SetIndicatorTask)task).getResult().isIndicatorLedOn(), silent);
        } else if(task instanceof ResetTiltTask) {
            updateTiltInternal(((ResetTiltTask)task).getResult().isTiltTriggered(), silent);
        } else if(task instanceof SetSwingTask) {
            updateSwingInternal(((SetSwingTask)task).getResult().isSwingOn(), silent);
        } else {
            super.handleTaskOnDone(taskHandler, task);
        }
    }

    /**
     * Exact float comparison on the hardware version: 3.0 or 3.1 qualifies, and any firmware below
     * 2.0 qualifies through isCsrChipset; for example, hardware 2.0 with firmware 1.5 returns
     * true.
     */
    public boolean isTiltSupported() {
        float hw = getProfile().getDeviceRevision().getHardwareVersion();
        return hw == 3.0f || hw == 3.1f || isCsrChipset();
    }

    /**
     * Uses the firmware version in the profile's device revision, so the answer depends on that
     * revision having been read from the device.
     */
    private boolean isCsrChipset() {
        return getProfile().getDeviceRevision().getFirmwareVersion() < 2.0f;
    }

    /**
     * Only hardware version 3.1 counts, so every swing device is also tilt capable under
     * isTiltSupported.
     */
    public boolean isSwingSupported() {
        float hw = getProfile().getDeviceRevision().getHardwareVersion();
        return hw == 3.1f;
    }

    /**
     * Runs while connected: it turns queued user messages into tasks and keeps power, timer and
     * swing readings fresh by polling.
     */
    private class ConnectedTaskHandler extends AbstractConnectedTaskHandler {

        public ConnectedTaskHandler(BleDevice bleDevice) {
            super(bleDevice);
        }

        @Override
        protected String getTag() {
            return "ConnectedTaskHandler";
        }

        /**
         * Besides its other work, start queues the first polls with a one second delay; onDone and
         * onError then schedule each next poll after the read finishes.
         */
        @Override
        public void start() {
            super.start();

            // Once bluetooth is connected, set is auto connect is true
            setAutoConnect(true);

            // Tilt results from the connect-time chain were applied silently, so a tilt that is
            // already triggered is reported again here.
            checkTilt();

            refreshPower();
            refreshHeaterTimer();
            refreshSwing();
        }

        private void checkTilt() {

            if(isTiltSupported()) {
                if(mTilt) {
                    notifyListener(UpdateType.TILT, mTilt);
                }
            }
        }

        /**
         * Removing any pending refresh first keeps at most one poll of each kind queued.
         */
        private void refreshPower() {
            mHandler.removeMessages(MSG_REFRESH_POWER);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_POWER, 1000);
        }

        private void refreshHeaterTimer() {
            mHandler.removeMessages(MSG_REFRESH_HEATER_TIMER);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_HEATER_TIMER, 1000);
        }

        private void refreshSwing() {
            if(isSwingSupported()) {
                mHandler.removeMessages(MSG_REFRESH_SWING);
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SWING, 1000);
            }
        }

        /**
         * Returns true when the message became a task, whether through the parent or here, and
         * false for codes that neither knows.
         */
        @Override
        public boolean consumeMessage(Message msg) {
            // Password change (1102) and name change (1103) are handled here, not by super
            if(msg.what != AbstractPasswordBleDevice.MSG_CHANGE_PASSWORD && msg.what != AbstractPasswordBleDevice.MSG_SET_NAME) {
                if(super.consumeMessage(msg)) {
                    return true;
                }
            }

            // Each setter's payload is read from Attachments under the same key its public method
            // used, as an int or a boolean.
            boolean done = true;
            switch (msg.what) {
                case MSG_SET_POWER:
                    int Power = (int) ((Attachments) (msg.obj)).get("attachments.key.integer");
                    addTask(new WritePowerTask(Power));
                    break;
                case MSG_REFRESH_POWER:
                    addTask(new ReadPowerTask());
                    break;
                case MSG_SET_HEATER_TIMER:
                    int countdownMinutes = (int) ((Attachments) (msg.obj)).get("attachments.key.integer");
                    addTask(new WriteHeaterTimerTask(countdownMinutes));
                    break;
                case MSG_REFRESH_HEATER_TIMER:
                    addTask(new ReadHeaterTimerTask());
                    break;
                case MSG_SET_TILT_SENSITIVITY:
                    int tiltSensitivity = (int) ((Attachments) (msg.obj)).get("attachments.key.integer");
                    addTask(new WriteTiltSensitivityTask(tiltSensitivity));
                    break;
                case MSG_SET_INDICATOR:
                    boolean on = (boolean) ((Attachments) (msg.obj)).get("attachments.key.boolean");
                    addTask(new SetIndicatorTask(on));
                    break;
                case MSG_RESET_TILT:
                    addTask(new ResetTiltTask());
                    break;
                case MSG_SET_SWING:
                    boolean swing = (boolean) ((Attachments) (msg.obj)).get("attachments.key.boolean");
                    addTask(new SetSwingTask(swing));
                    break;
                case MSG_REFRESH_SWING:
                    addTask(new ReadSwingTask());
                    break;

                // 1、处理逻辑修改密码
                case AbstractPasswordBleDevice.MSG_CHANGE_PASSWORD:
                    String oldPassword = (String) ((Attachments) (msg.obj)).get("attachment.password");
                    String newPassword = (String) ((Attachments) (msg.obj)).get("attachment.password.new");
                    addTask(new ChangePasswordTask(oldPassword, newPassword));
                    break;
                // 2、处理逻辑设置Name
                case AbstractPasswordBleDevice.MSG_SET_NAME:
                    String name = (String) ((Attachments) (msg.obj)).get("attachments.key.string");
                    addTask(new WriteNameTask(name));
                    break;
                default:
                    done = false;
            }
            return done;
        }

        /**
         * A finished read schedules the next read of the same value, which gives a polling loop of
         * one second plus task time.
         */
        @Override
        public void onDone() {
            if(mTask instanceof ReadPowerTask) {
                refreshPower();
            } else if(mTask instanceof ReadHeaterTimerTask) {
                refreshHeaterTimer();
            } else if(mTask instanceof ReadSwingTask) {
                refreshSwing();
            }
            super.onDone();
        }

        /**
         * Failed reads are rescheduled too, so polling continues through errors; write tasks are
         * not retried.
         */
        @Override
        public void onError(int errorCode) {
            if(mTask instanceof ReadPowerTask) {
                refreshPower();
            } else if(mTask instanceof ReadHeaterTimerTask) {
                refreshHeaterTimer();
            } else if(mTask instanceof ReadSwingTask) {
                refreshSwing();
            }
            super.onError(errorCode);
        }
    }

    /**
     * Only write-type tasks map to this device's errors, each reported with false as its second
     * argument; failures of reads and inherited tasks go to the parent class.
     */
    @Override
    protected void handleTaskOnError(TaskHandler taskHandler, Task task, int errorCode) {
        if(task instanceof WritePowerTask) {
            notifyError(Error.SET_POWER_FAIL, false);
        } else if(task instanceof WriteHeaterTimerTask) {
            notifyError(Error.SET_TIMER_FAIL, false);
        } else if(task instanceof WriteTiltSensitivityTask) {
            notifyError(Error.SET_TILT_SENSITIVITY_FAIL, false);
        } else if(task instanceof SetIndicatorTask) {
            notifyError(Error.SET_INDICATOR_FAIL, false);
        } else if(task instanceof ResetTiltTask) {
            notifyError(Error.RESET_TILT_FAIL, false);
        } else if(task instanceof SetSwingTask) {
            notifyError(Error.SET_SWING_FAIL, false);
        } else {
            super.handleTaskOnError(taskHandler, task, errorCode);
        }
    }

    /**
     * Only feature state notifications are handled here; from them only the tilt flag is applied,
     * not the indicator LED state.
     */
    @Override
    protected void handleNotification(TaskHandler taskHandler, CharacteristicData charData) {
        boolean silent = !taskHandler.isPredefinedTaskOver();

        if(charData.mCharUuid.equals(FeatureStateCharacteristic.sUuid)) {
            // The profile turns the raw data into a characteristic; the instanceof check skips the
            // update if it does not give back a FeatureStateCharacteristic.
            Characteristic characteristic = mProfile.get(charData);
            if(characteristic instanceof FeatureStateCharacteristic) {
                updateTiltInternal(((FeatureStateCharacteristic)characteristic).isTiltTriggered(), silent);
            }
        } else {
            super.handleNotification(taskHandler, charData);
        }
    }

    /**
     * Runs while connecting: the map gives, for each finished task class, the class that runs
     * next, and executePredefinedTask can change that choice per device.
     */
    private class ConnectingTaskHandler extends AbstractConnectingTaskHandler {

        public ConnectingTaskHandler(BleDevice bleDevice) {
            super(bleDevice);
        }

        @Override
        protected String getTag() {
            return "ConnectingTaskHandler";
        }

        /**
         * Order runs RemoveBond, Connect, Discover, CheckFeatureState, ReadName, and CreateBond
         * leads to CheckPassword. CreatePassword and VerifyPassword both lead to ReadName.
         * ReadName then joins the additional chain from getAdditionalPredefinedTaskMap.
         */
        @Override
        protected LinkedHashMap<Class, Class> getPredefinedTaskMap() {
            LinkedHashMap<Class, Class> subPredefinedTaskMap = getAdditionalPredefinedTaskMap();
            LinkedHashMap<Class, Class> predefinedTaskMap = new LinkedHashMap<>();
            // LinkedHashMap keeps insertion order, so this is the first key added there,
            // ReadPowerTask; with an empty additional map it would be null.
            Class firstAdditionalPredefinedTask = !subPredefinedTaskMap.isEmpty() ? subPredefinedTaskMap.keySet().iterator().next() : null;

            predefinedTaskMap.put(RemoveBondTask.class, ConnectTask.class);
            predefinedTaskMap.put(ConnectTask.class, DiscoverTask2.class);
            predefinedTaskMap.put(DiscoverTask2.class, CheckFeatureStateTask.class);
            predefinedTaskMap.put(CheckFeatureStateTask.class, ReadNameTask.class);

            predefinedTaskMap.put(CreateBondTask2.class, CheckPasswordTask.class);
            predefinedTaskMap.put(CreatePasswordTask.class, ReadNameTask.class);
            predefinedTaskMap.put(VerifyPasswordTask.class, ReadNameTask.class);
            // Added before putAll so the joined map keeps the base steps ahead of the additional
            // ones in iteration order.
            predefinedTaskMap.put(ReadNameTask.class, firstAdditionalPredefinedTask);
            predefinedTaskMap.putAll(subPredefinedTaskMap);
            return predefinedTaskMap;
        }

        /**
         * Chain after the name is read: power, timer, tilt sensitivity, tilt notification, other
         * feature state, then swing.
         */
        @Override
        protected LinkedHashMap<Class, Class> getAdditionalPredefinedTaskMap() {
            LinkedHashMap<Class, Class> predefinedTaskMap = new LinkedHashMap<>();
            predefinedTaskMap.put(ReadPowerTask.class, ReadHeaterTimerTask.class);
            predefinedTaskMap.put(ReadHeaterTimerTask.class, ReadTiltSensitivityTask2.class);
            predefinedTaskMap.put(ReadTiltSensitivityTask2.class, EnableTiltNotificationTask.class);
            predefinedTaskMap.put(EnableTiltNotificationTask.class, ReadOtherFeatureStateTask.class);
            predefinedTaskMap.put(ReadOtherFeatureStateTask.class, ReadSwingTask.class);
            return predefinedTaskMap;
        }

        /**
         * For example, without tilt support, ReadHeaterTimerTask is followed by
         * ReadOtherFeatureStateTask, so both tilt tasks are skipped; without swing support,
         * ReadOtherFeatureStateTask gets null as its next task. ReadTiltSensitivityTask2 gets the
         * chipset flag and saved value (-1 if none) before it runs.
         */
        @Override
        protected void executePredefinedTask(Task task, Class actualNextPredefinedTask) {
            // Skip tilt tasks when tilt is unsupported, and the swing read when swing is unsupported
            if(task instanceof ReadHeaterTimerTask) {
                if(!isTiltSupported()) {
                    actualNextPredefinedTask = ReadOtherFeatureStateTask.class;
                }
            } else if(task instanceof ReadTiltSensitivityTask2) {
                ((ReadTiltSensitivityTask2)task).setIsCsrChipset(isCsrChipset());
                ((ReadTiltSensitivityTask2) task).setSavedTiltSensitivity(getSavedTiltSensitivity());
            } else if(task instanceof ReadOtherFeatureStateTask) {
                if(!isSwingSupported()) {
                    actualNextPredefinedTask = null;
                }
            }
            // Must be called after any change to actualNextPredefinedTask, since the parent class
            // uses the value passed here as the next step.
            super.executePredefinedTask(task, actualNextPredefinedTask);
        }
    }
}
