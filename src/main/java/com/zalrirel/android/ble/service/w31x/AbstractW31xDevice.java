/*
 * Drives a BLE power-control module of the W31x family on top of AbstractPowerControlDevice.
 * Public setters post handler messages whose payload is an Attachments bag, and
 * ConnectedTaskHandler turns each message into a device task. When a task finishes,
 * handleTaskOnDone or handleTaskOnError updates the cached state through change-detecting update
 * methods. Those methods notify listeners only after the predefined connection tasks are over.
 * ReadConfigTask is placed first among the predefined tasks, so capability flags and settings are
 * loaded from the device's config before the inherited predefined tasks. Some features are further
 * gated on the hardware and software revision in mProfile.
 */
package com.zalrirel.android.ble.service.w31x;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.task.ReadRssiTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.device.task.TaskHandler;
import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GroupValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.SensorCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetSensorDataTask;
import com.zalrirel.android.ble.service.w31x.profile.ConfigCharacteristic;
import com.zalrirel.android.ble.service.w31x.task.ReadConfigTask;
import com.zalrirel.android.ble.service.w31x.task.ResetTiltTask;
import com.zalrirel.android.ble.service.w31x.task.SetAutomaticTimerTask;
import com.zalrirel.android.ble.service.w31x.task.SetBluetoothControlTask;
import com.zalrirel.android.ble.service.w31x.task.SetIndicatorTask;
import com.zalrirel.android.ble.service.w31x.task.SetTiltSensitivityTask;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;

import java.util.LinkedHashMap;

/**
 * W31x模组业务类
 */
public abstract class AbstractW31xDevice extends AbstractPowerControlDevice {

    private static final String TAG = "AbstractW31xDevice";

    /**
     * Message codes run consecutively from 1600, so MSG_SET_AUTOMATIC_TIMER is 1605.
     * ConnectedTaskHandler checks them only after the superclass handler has declined a message,
     * so a code the superclass also consumes never reaches the switch below.
     */
    private static final int MSG_START_INDEX          = 1600;
    protected static final int MSG_SET_INDICATOR      = MSG_START_INDEX;
    protected static final int MSG_REFRESH_SIGNAL     = MSG_SET_INDICATOR + 1;
    protected static final int MSG_RESET_TILT         = MSG_REFRESH_SIGNAL + 1;
    protected static final int MSG_SET_TILT_SENSITIVITY    = MSG_RESET_TILT + 1;
    protected static final int MSG_SET_BLUETOOTH_CONTROL   = MSG_SET_TILT_SENSITIVITY + 1;
    private static final int MSG_SET_AUTOMATIC_TIMER   = MSG_SET_BLUETOOTH_CONTROL + 1;

    public static final int SPEAKER_TYPE_1 = 1;
    public static final int SPEAKER_TYPE_2 = 2;

    public static final int GROUP_INDEX_COLOR_LED   = 17;

    /**
     * Capability flags stay false until updateConfigInternal copies them from a ReadConfigTask
     * result. They are overwritten on every config read, whether or not listeners are being
     * notified.
     */
    protected boolean        mSwingSupported;
    protected boolean        mTiltSupported;
    protected boolean        mColorLedSupported;
    protected boolean        mSpeakerSupported;
    protected boolean        mIndicatorSupported;
    private boolean          mBluetoothControlSupported;

    /**
     * Cached device state, changed only through the matching update*Internal methods, which assign
     * and notify only when the new value differs.
     */
    private boolean mIndicatorOn;
    protected boolean mBluetoothControl;
    private boolean mTiltTriggered;
    private int mTiltSensitivity;

    /**
     * mAutomaticTimerSupported and mTimerUnitSupported hold the raw config flags. The public
     * is*Supported getters additionally require the hardware and software revision checks.
     */
    private boolean mAutomaticTimer;
    private boolean mTimerUnit;
    private boolean mAutomaticTimerSupported;
    private boolean mTimerUnitSupported;

    /**
     * Both constructors run the superclass constructor and then initOthers. This means
     * generateProfile is called during construction, before any subclass field initializers or
     * constructor body have run.
     */
    public AbstractW31xDevice(Context context, BluetoothDevice device,
                              int rssi, boolean available,
                              Looper looper,
                              boolean quitLooperWhenDestroy) {
        super(context, device, rssi, available, looper, quitLooperWhenDestroy);
        initOthers();
    }

    public AbstractW31xDevice(Context context, String name, String address, Looper looper,
                              boolean quitLooperWhenDestroy) {
        super(context, name, address, looper, quitLooperWhenDestroy);
        initOthers();
    }

    /**
     * The profile must be in place before anything reads mProfile, for example the revision checks
     * in isAutomaticTimerSupported or getSpeakerType.
     */
    private void initOthers() {
        mProfile = generateProfile();
        setTimerParser(new TimerType1Parser());
    }

    /**
     * Concrete subclasses must override this. The base version throws, so constructing a subclass
     * without an override fails in the constructor.
     */
    protected Profile generateProfile() {
        throw new RuntimeException();
    }

    public boolean isSwingSupported() {
        return mSwingSupported;
    }

    public boolean isTiltSupported() {
        return mTiltSupported;
    }

    public boolean isColorLedSupported() {
        return mColorLedSupported;
    }

    public boolean isSpeakerSupported() {
        return mSpeakerSupported;
    }

    public boolean isIndicatorSupported() {
        return mIndicatorSupported;
    }

    public boolean isBluetoothControlSupported() {
        return mBluetoothControlSupported;
    }

    public boolean isIndicatorOn() {
        return mIndicatorOn;
    }

    public boolean isBluetoothControl() {
        return mBluetoothControl;
    }

    /**
     * All three conditions must hold: hardware version exactly 5.00, software version at least
     * 4.1, and the config flag. For example, hardware 5.00 with software 4.0 returns false even
     * when the flag is set, and so does hardware 5.10 with any software.
     */
    public boolean isAutomaticTimerSupported() {
        return mProfile.getDeviceRevision().getHardwareVersion() == 5.00F
                && mProfile.getDeviceRevision().getSoftwareVersion() >= 4.1F
                && mAutomaticTimerSupported;
    }

    public boolean isAutomaticTimerOn() {
        return mAutomaticTimer;
    }

    /**
     * Uses the same revision gate as isAutomaticTimerSupported, but applies it to the timer-unit
     * config flag.
     */
    public boolean isTimerUnitSupported() {
        return mProfile.getDeviceRevision().getHardwareVersion() == 5.00F
                && mProfile.getDeviceRevision().getSoftwareVersion() >= 4.1F
                && mTimerUnitSupported;
    }

    public boolean isTimerUnitOn() {
        return mTimerUnit;
    }

    /**
     * The handler is created lazily on first use and then reused for every later call. The
     * connected-state handler below follows the same pattern.
     */
    @Override
    protected TaskHandler getTaskHandlerOfConnectingState() {
        if (mConnectingTaskHandler == null) {
            mConnectingTaskHandler = new ConnectingTaskHandler(this);
        }
        return mConnectingTaskHandler;
    }

    @Override
    protected TaskHandler getTaskHandlerOfConnectedState() {
        if (mConnectedTaskHandler == null) {
            mConnectedTaskHandler = new ConnectedTaskHandler(this);
        }
        return mConnectedTaskHandler;
    }

    /**
     * For a GetSensorDataTask among the predefined tasks, the data is set to (0, 0) here and the
     * superclass handling is skipped. Every other task type goes to the superclass.
     */
    @Override
    protected void handlePredefinedTask(Task task, Class taskClass) {

        if (task instanceof GetSensorDataTask) {
            ((GetSensorDataTask) task).setData(0, 0);
        } else {
            super.handlePredefinedTask(task, taskClass);
        }
    }

    /**
     * forceNoNotification stays true while the handler's predefined tasks are still running, so
     * the initial reads update the fields silently. After that, changes notify listeners.
     * ResetTiltTask does not read a result; it simply clears the tilt flag to false.
     */
    @Override
    protected void handleTaskOnDone(TaskHandler taskHandler, Task task) {
        boolean forceNoNotification = !taskHandler.isPredefinedTaskOver();

        if (task instanceof ReadConfigTask) {
            updateConfigInternal(((ReadConfigTask) task).getResult(), forceNoNotification);
        } else if (task instanceof SetIndicatorTask) {
            updateIndicatorInternal(((SetIndicatorTask) task).getResult().isIndicatorOn(), forceNoNotification);
        } else if (task instanceof ResetTiltTask) {
            updateTiltInternal(false, forceNoNotification);
        } else if (task instanceof SetTiltSensitivityTask) {
            updateTiltSensitivityInternal(((SetTiltSensitivityTask) task).getResult().getTiltSensitivity(), forceNoNotification);
        } else if (task instanceof SetBluetoothControlTask) {
            updateBluetoothControlInternal(((SetBluetoothControlTask) task).getResult().isBluetoothControl(), forceNoNotification);
        } else if (task instanceof SetAutomaticTimerTask) {
            updateAutomaticTimerInternal(((SetAutomaticTimerTask) task).getResult().isAutomaticTimer(), forceNoNotification);
        } else {
            super.handleTaskOnDone(taskHandler, task);
        }
    }

    /**
     * Each W31x setter task that fails maps to its own Error code, and errorCode is not passed on
     * for these. Any other task type falls through to the superclass.
     */
    @Override
    protected void handleTaskOnError(TaskHandler taskHandler, Task task, int errorCode) {
        boolean forceNoNotification = !taskHandler.isPredefinedTaskOver();

        if (task instanceof SetIndicatorTask) {
            notifyError(Error.SET_INDICATOR_FAIL, forceNoNotification);
        } else if (task instanceof ResetTiltTask) {
            notifyError(Error.RESET_TILT_FAIL, forceNoNotification);
        } else if (task instanceof SetTiltSensitivityTask) {
            notifyError(Error.SET_TILT_SENSITIVITY_FAIL, forceNoNotification);
        } else if (task instanceof SetBluetoothControlTask) {
            notifyError(Error.SET_BLUETOOTH_CONTROL_FAIL, forceNoNotification);
        } else if (task instanceof SetAutomaticTimerTask) {
            notifyError(Error.SET_AUTOMATIC_TIMER_FAIL, forceNoNotification);
        } else {
            super.handleTaskOnError(taskHandler, task, errorCode);
        }
    }

    /**
     * Repeating the current value is a no-op: nothing is assigned and no listener fires, even when
     * notifications are allowed. For example, if mIndicatorOn is already true, a completed
     * SetIndicatorTask reporting true produces no INDICATOR update.
     */
    protected void updateIndicatorInternal(boolean indicatorOn, boolean forceNoNotification) {
        LogExt.d(TAG, "updateIndicatorInternal(" + indicatorOn + ", " + forceNoNotification + ")");

        if (mIndicatorOn != indicatorOn) {
            mIndicatorOn = indicatorOn;

            if (!forceNoNotification) {
                notifyListener(UpdateType.INDICATOR, mIndicatorOn);
            }
        }
    }

    protected void updateBluetoothControlInternal(boolean bluetoothControl, boolean forceNoNotification) {
        LogExt.d(TAG, "updateBluetoothControlInternal(" + bluetoothControl + ", " + forceNoNotification + ")");

        if (mBluetoothControl != bluetoothControl) {
            mBluetoothControl = bluetoothControl;

            if (!forceNoNotification) {
                notifyListener(UpdateType.BLUETOOTH_CONTROL, mBluetoothControl);
            }
        }
    }

    private void updateAutomaticTimerInternal(boolean automaticTimer, boolean forceNoNotification) {
        LogExt.d(TAG, "updateAutomaticTimerInternal(" + automaticTimer + ", " + forceNoNotification + ")");

        if (mAutomaticTimer != automaticTimer) {
            mAutomaticTimer = automaticTimer;

            if (!forceNoNotification) {
                notifyListener(UpdateType.AUTOMATIC_TIMER, mAutomaticTimer);
            }
        }
    }

    private void updateTimerUnitInternal(boolean timerUnit, boolean forceNoNotification) {
        LogExt.d(TAG, "updateTimerUnitInternal(" + timerUnit + ", " + forceNoNotification + ")");

        if (mTimerUnit != timerUnit) {
            mTimerUnit = timerUnit;

            if (!forceNoNotification) {
                notifyListener(UpdateType.TIMER_UNIT, mTimerUnit);
            }
        }
    }

    /**
     * Capability flags are copied first and unconditionally. Settings then go through the
     * change-detecting updaters, so only the values that actually changed notify listeners.
     */
    private void updateConfigInternal(ConfigCharacteristic configCharacteristic, boolean forceNoNotification) {
        LogExt.d(getTag(), "updateConfigInternal(., " + forceNoNotification + ")");
        mSwingSupported             = configCharacteristic.isSwingSupported();
        mTiltSupported              = configCharacteristic.isTiltSupported();
        mColorLedSupported          = configCharacteristic.isColorLedSupported();
        mSpeakerSupported           = configCharacteristic.isSpeakerSupported();
        mIndicatorSupported         = configCharacteristic.isIndicatorSupported();
        mBluetoothControlSupported  = configCharacteristic.isBluetoothControlSupported();
        mAutomaticTimerSupported    = configCharacteristic.isAutomaticTimerSupported();
        mTimerUnitSupported         = configCharacteristic.isTimerUnitSupported();

        updateIndicatorInternal(configCharacteristic.isIndicatorOn(), forceNoNotification);
        updateBluetoothControlInternal(configCharacteristic.isBluetoothControl(), forceNoNotification);

        // A negative tilt sensitivity from the config is ignored. For example, a reported -1
        // leaves the previous mTiltSensitivity and sends no notification.
        if (configCharacteristic.getTiltSensitivity() >= 0) {
            updateTiltSensitivityInternal(configCharacteristic.getTiltSensitivity(), forceNoNotification);
        }

        updateAutomaticTimerInternal(configCharacteristic.isAutomaticTimer(), forceNoNotification);

        updateTimerUnitInternal(configCharacteristic.isTimerUnit(), forceNoNotification);
    }

    protected void updateTiltSensitivityInternal(int tiltSensitivity, boolean forceNoNotification) {
        LogExt.d(TAG, "updateTiltSensitivityInternal(" + tiltSensitivity + ", " + forceNoNotification + ")");

        if (mTiltSensitivity != tiltSensitivity) {
            mTiltSensitivity = tiltSensitivity;

            if (!forceNoNotification) {
                notifyListener(UpdateType.TILT_SENSITIVITY, mTiltSensitivity);
            }
        }
    }

    /**
     * The tilt state comes from the third element of the sensor value: greater than zero means
     * triggered, while zero or negative means not triggered. An array shorter than three elements
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected void updateSensorValueInternal(SensorCharacteristic sensorCharacteristic,
                                             boolean forceNoNotification) {
        LogExt.d(getTag(), "updateSensorValueInternal(., " + forceNoNotification + ")");
        updateTiltInternal(sensorCharacteristic.getValue()[2] > 0, forceNoNotification);
    }

    protected void updateTiltInternal(boolean tiltTriggered, boolean forceNoNotification) {
        LogExt.d(TAG, "updateTiltInternal(" + tiltTriggered + ", " + forceNoNotification + ")");

        if (mTiltTriggered != tiltTriggered) {
            mTiltTriggered = tiltTriggered;

            if (!forceNoNotification) {
                notifyListener(UpdateType.TILT, mTiltTriggered);
            }
        }
    }

    public boolean isTiltTriggered() {
        return mTiltTriggered;
    }

    /**
     * Any pending MSG_SET_INDICATOR message is removed first, so only the latest request that is
     * still queued reaches the handler. For example, setIndicator(true) followed by
     * setIndicator(false) before the handler runs queues only false. The key string must match the
     * one read back in consumeMessage.
     */
    public void setIndicator(boolean turnOn) {
        LogExt.d(TAG, "setIndicator(" + turnOn + ")");
        mHandler.removeMessages(MSG_SET_INDICATOR);
        Attachments attachments = new Attachments();
        attachments.put("attachments.key.boolean", turnOn);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_INDICATOR, attachments));
    }

    /**
     * Uses the same remove-then-send pattern as setIndicator, so only the most recent pending
     * request survives. The boolean payload is stored under the same key that consumeMessage
     * reads.
     */
    public void setBluetoothControl(boolean enable) {
        LogExt.d(TAG, "setBluetoothControl(" + enable + ")");
        mHandler.removeMessages(MSG_SET_BLUETOOTH_CONTROL);
        Attachments attachments = new Attachments();
        attachments.put("attachments.key.boolean", enable);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_BLUETOOTH_CONTROL, attachments));
    }

    /**
     * Sent unconditionally; this method does not check isAutomaticTimerSupported before posting.
     */
    public void setAutomaticTimer(boolean enable) {
        LogExt.d(TAG, "setAutomaticTimer(" + enable + ")");
        mHandler.removeMessages(MSG_SET_AUTOMATIC_TIMER);
        Attachments attachments = new Attachments();
        attachments.put("attachments.key.boolean", enable);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_AUTOMATIC_TIMER, attachments));
    }

    /**
     * Builds a new map with ReadConfigTask inserted first, so the device config is read before the
     * inherited predefined tasks. Its value is the first key of the inherited map, or null when
     * that map is empty. The inherited entries then follow in their original order.
     */
    @Override
    protected LinkedHashMap<Class, Class> getAdditionalPredefinedTaskMap() {
        LinkedHashMap<Class, Class> predefinedTaskMap = super.getAdditionalPredefinedTaskMap();
        Class<? extends Task> lastPredefinedTaskClass = predefinedTaskMap.isEmpty() ? null : predefinedTaskMap.keySet().iterator().next();
        LinkedHashMap<Class, Class> finalPredefinedTaskMap = new LinkedHashMap<Class, Class>();

        finalPredefinedTaskMap.put(ReadConfigTask.class, lastPredefinedTaskClass);
        finalPredefinedTaskMap.putAll(predefinedTaskMap);

        return finalPredefinedTaskMap;
    }

    /**
     * Left empty, so group-value data received for this device changes no state and sends no
     * notification.
     */
    @Override
    protected void handleAllGroupValues(GroupValueCharacteristic characteristic,
                                        boolean forceNoNotification) {
    }

    public int getTiltSensitivity() {
        return mTiltSensitivity;
    }

    /**
     * The value is stored under the integer key and unboxed in consumeMessage. This method does
     * not range-check it.
     */
    public void setTiltSensitivity(int tiltSensitivity) {
        LogExt.d(TAG, "setTiltSensitivity(" + tiltSensitivity + ")");
        mHandler.removeMessages(MSG_SET_TILT_SENSITIVITY);
        Attachments attachments = new Attachments();
        attachments.put("attachments.key.integer", tiltSensitivity);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_TILT_SENSITIVITY, attachments));
    }

    /**
     * No payload is needed. Removing any pending message first collapses repeated calls into a
     * single queued reset.
     */
    public void resetTilt() {
        LogExt.d(TAG, "resetTilt()");
        mHandler.removeMessages(MSG_RESET_TILT);
        mHandler.sendEmptyMessage(MSG_RESET_TILT);
    }

    /**
     * Exact float comparison picks the type. Hardware versions 8.20, 8.30 and 4.20 give
     * SPEAKER_TYPE_2, and anything else, such as 5.00, gives SPEAKER_TYPE_1.
     */
    public int getSpeakerType() {
        float hardwareVersion = mProfile.getDeviceRevision().getHardwareVersion();
        return (hardwareVersion == 8.20F
                || hardwareVersion == 8.30F
                || hardwareVersion == 4.20F) ? SPEAKER_TYPE_2 : SPEAKER_TYPE_1;
    }

    /**
     * Error codes run consecutively from 20600, which is SET_INDICATOR_FAIL, to 20604, which is
     * SET_AUTOMATIC_TIMER_FAIL.
     */
    public static class Error extends AbstractPowerControlDevice.Error {
        private static final int START_INDEX = 20600;
        public static final int SET_INDICATOR_FAIL              = START_INDEX;
        public static final int RESET_TILT_FAIL                 = SET_INDICATOR_FAIL + 1;
        public static final int SET_TILT_SENSITIVITY_FAIL       = RESET_TILT_FAIL + 1;
        public static final int SET_BLUETOOTH_CONTROL_FAIL      = SET_TILT_SENSITIVITY_FAIL + 1;
        public static final int SET_AUTOMATIC_TIMER_FAIL      = SET_BLUETOOTH_CONTROL_FAIL + 1;
    }

    /**
     * Update types run consecutively from 10600, which is INDICATOR, to 10605, which is
     * TIMER_UNIT. They are passed to notifyListener together with the new value.
     */
    public static class UpdateType extends AbstractPowerControlDevice.UpdateType {
        private static final int START_INDEX = 10600;
        public static final int INDICATOR           = START_INDEX;
        public static final int TILT_SENSITIVITY    = INDICATOR + 1;
        public static final int TILT                = TILT_SENSITIVITY + 1;
        public static final int BLUETOOTH_CONTROL   = TILT + 1;
        public static final int AUTOMATIC_TIMER   = BLUETOOTH_CONTROL + 1;
        public static final int TIMER_UNIT   = AUTOMATIC_TIMER + 1;
    }

    /**
     * Delegates its predefined task map to the outer device, so the connection sequence uses the
     * map that has ReadConfigTask placed first.
     */
    private class ConnectingTaskHandler extends AbstractPowerControlDevice.ConnectingTaskHandler {

        private static final String TAG = "AbstractW31xDevice.ConnectingTaskHandler";

        public ConnectingTaskHandler(BleDevice device) {
            super(device);
        }

        @Override
        protected LinkedHashMap<Class, Class> getAdditionalPredefinedTaskMap() {
            return AbstractW31xDevice.this.getAdditionalPredefinedTaskMap();
        }
    }

    protected class ConnectedTaskHandler extends AbstractPowerControlDevice.ConnectedTaskHandler {

        public ConnectedTaskHandler(BleDevice device) {
            super(device);
        }

        /**
         * The superclass handler gets the message first. Each recognised code queues exactly one
         * task and returns true, and unknown codes return false so the caller can treat the
         * message as unconsumed. The payload casts unbox directly, so a message whose Attachments
         * lacks the expected key throws NullPointerException.
         */
        @Override
        public boolean consumeMessage(Message message) {
            if (super.consumeMessage(message)) {
                return true;
            }

            switch (message.what) {
                case MSG_SET_INDICATOR: {
                    boolean turnOn = (Boolean) ((Attachments)message.obj).get("attachments.key.boolean");
                    SetIndicatorTask setIndicatorTask = new SetIndicatorTask();
                    setIndicatorTask.setData(turnOn);
                    addTask(setIndicatorTask);
                    return true;
                }

                // Queues an RSSI read. This code is posted by refreshRssi, with a delay.
                case MSG_REFRESH_SIGNAL:
                    addTask(new ReadRssiTask());
                    return true;

                case MSG_RESET_TILT:
                    addTask(new ResetTiltTask());
                    return true;

                case MSG_SET_TILT_SENSITIVITY: {
                    int tiltSensitivity = (Integer) ((Attachments)message.obj).get("attachments.key.integer");
                    SetTiltSensitivityTask setTiltSensitivityTask = new SetTiltSensitivityTask();
                    setTiltSensitivityTask.setData(tiltSensitivity);
                    addTask(setTiltSensitivityTask);
                    return true;
                }

                case MSG_SET_BLUETOOTH_CONTROL: {
                    boolean enable = (Boolean) ((Attachments)message.obj).get("attachments.key.boolean");
                    SetBluetoothControlTask setBluetoothControlTask = new SetBluetoothControlTask();
                    setBluetoothControlTask.setData(enable);
                    addTask(setBluetoothControlTask);
                    return true;
                }

                case MSG_SET_AUTOMATIC_TIMER: {
                    boolean enable = (Boolean) ((Attachments)message.obj).get("attachments.key.boolean");
                    SetAutomaticTimerTask setAutomaticTimerTask = new SetAutomaticTimerTask();
                    setAutomaticTimerTask.setData(enable);
                    addTask(setAutomaticTimerTask);
                    return true;
                }

                default:
                    break;
            }
            return false;
        }

        /**
         * Removes any pending refresh and schedules a new one 3000 ms later, so repeated calls
         * push the next RSSI read back rather than stacking reads.
         */
        private void refreshRssi(){
            mHandler.removeMessages(MSG_REFRESH_SIGNAL);
            mHandler.sendEmptyMessageDelayed(MSG_REFRESH_SIGNAL, 3000);
        }
    }

    /**
     * Passes -1 for the last two superclass parameters. refreshTimerValue always returns false and
     * does nothing else.
     */
    public class Relay extends AbstractPowerControlDevice.AbstractRelay {

        public Relay(int indexOfGlobalGroup, int channelIndex, int groupIndex) {
            super(indexOfGlobalGroup, channelIndex, groupIndex, -1, -1);
        }

        @Override
        public boolean refreshTimerValue() {
            return false;
        }
    }

    public class Scr extends AbstractPowerControlDevice.AbstractScr {
        public Scr(int indexOfGlobalGroup, int valueIndex, int groupIndex) {
            super(indexOfGlobalGroup, valueIndex, -1, groupIndex);
        }

        /**
         * After the superclass refresh, the timer is retargeted to CHANNEL_VALUE at this Scr's
         * value index whenever either field differs. The returned flag comes only from the
         * superclass, so this retargeting alone does not make the method return true.
         */
        @Override
        public boolean refreshTimerValue() {
            boolean changed = super.refreshTimerValue();

            TimerType1 timerType1 = (TimerType1)getTimer();

            if (timerType1 != null) {
                if (timerType1.mDataType != TimerType1.DataType.CHANNEL_VALUE
                        || timerType1.mValueIndex != mIndexOfValue) {
                    timerType1.mDataType = TimerType1.DataType.CHANNEL_VALUE;
                    timerType1.mValueIndex = mIndexOfValue;
                }
            }
            return changed;
        }
    }

    public class ColorLed extends AbstractPowerControlDevice.AbstractColorLed {
        public static final int MODE_SMOOTH = 61;
        public static final int MODE_MUSIC  = 112;

        public ColorLed(int indexOfGlobalGroup, int groupIndex) {
            super(indexOfGlobalGroup, groupIndex, -1, -1);
        }

        /**
         * Any mode other than 0 counts as on. For example, mode 61 reports true whatever the
         * superclass says, while mode 0 defers to the superclass.
         */
        @Override
        public boolean isOn() {
            return getMode() == 0 ? super.isOn() : true;
        }

        @Override
        public boolean refreshTimerValue() {
            return false;
        }
    }

    /**
     * Passes -1 as the superclass's second argument and adds nothing else.
     */
    public class SpecialGroup extends AbstractPowerControlDevice.AbstractSpecialGroup {

        public SpecialGroup(int indexOfGlobalGroup) {
            super(indexOfGlobalGroup, -1);
        }
    }

    /**
     * Passes index, value and status straight to AbstractPreset without changing them.
     */
    public class PresetImpl extends AbstractPreset {

        public PresetImpl(int index, int value, int status) {
            super(index, value, status);
        }
    }
}
