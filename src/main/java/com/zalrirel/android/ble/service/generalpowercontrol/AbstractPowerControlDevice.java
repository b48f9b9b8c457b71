/*
 * Keeps a local mirror of a BLE power-control device: one byte array of channel values, plus
 * index-keyed tables of channel names, preset values and names, group masks and timer bytes.
 * Modules, groups, presets and timers are inner objects that read their slice of these tables
 * through their refresh methods and report whether their own view changed. Public actions on the
 * device or on those objects post a Handler message. ConnectedTaskHandler turns each message into
 * a Task, and handleTaskOnDone feeds the task's result into the update*Internal methods, which
 * write the tables, refresh the objects and notify listeners unless the update is silent. On
 * connect, ConnectingTaskHandler clears state and runs a fixed chain of read tasks, and
 * beforeFirePredefinedTasksOver then builds the objects from the subclass definitions;
 * handleNotification applies pushed changes, joining channel values that arrive split across two
 * packets.
 */
package com.zalrirel.android.ble.service.generalpowercontrol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.task.AbstractConnectedTaskHandler;
import com.zalrirel.android.ble.base.device.password.task.AbstractConnectingTaskHandler;
import com.zalrirel.android.ble.base.device.password.task.CloseEngineerModeIfNeedTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.device.task.TaskHandler;
import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.BasicInformationCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.ChannelValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GroupValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.NotificationCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.PresetValueCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.SensorCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.TimerCharacteristic;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ApplyPresetValueTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.CancelPresetInUseTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ChangeColdWarmLedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ChangeColorLedTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ChangeGroupChannelValueTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ChangeGroupOnOffTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ChangeGroupValueTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ChangeRelayTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ChangeScrTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ChangeTimerTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.EnablePowerControlNotificationTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetChannelNamesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetChannelValueTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetGroupNamesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetGroupValuesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetPresetConfigurationTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetPresetNamesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetPresetValuesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetSensorDataTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetTimerValueTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.GetTimerValuesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.PresetConfiguration;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ReadBasicInformationTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ReadWorkModeTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.RenameModuleTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.RenamePresetTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.SaveGroupValueTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.SaveGroupsValueTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.SavePresetValueTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.SetColorLedBrightnessTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.SetPresetValuesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.ShutdownAllModulesTask;
import com.zalrirel.android.ble.service.generalpowercontrol.task.TaskError;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimerTask;

/**
 * Subclasses supply the concrete module, group and preset lists, the decoding of an all-groups
 * notification and the profile. They also choose which name, value and timer indexes the connect
 * chain fetches, by overriding the getIndexListOf*InUse hooks.
 */
public abstract class AbstractPowerControlDevice extends AbstractPasswordBleDevice {

    /**
     * Every MSG_ code below is this base plus a small offset, so together they form one contiguous
     * block that ConnectedTaskHandler.consumeMessage switches on. A new request type should take
     * the next free offset and get a matching case there.
     */
    private static final int MSG_START_INDEX = 1200;

    public static final int MSG_SHUTDOWN_ALL_MODULES = MSG_START_INDEX + 0;
    public static final int MSG_CHANGE_RELAY = MSG_START_INDEX + 1;
    public static final int MSG_CHANGE_SCR = MSG_START_INDEX + 2;
    public static final int MSG_CHANGE_COLD_WARM_LED = MSG_START_INDEX + 3;
    public static final int MSG_CHANGE_COLOR_LED = MSG_START_INDEX + 4;
    public static final int MSG_CHANGE_MODULE_NAME = MSG_START_INDEX + 5;
    public static final int MSG_CHANGE_GROUP = MSG_START_INDEX + 6;
    public static final int MSG_CHANGE_GROUP_ON_OFF = MSG_START_INDEX + 7;
    public static final int MSG_SAVE_PRESET_VALUE = MSG_START_INDEX + 8;
    public static final int MSG_APPLY_PRESET = MSG_START_INDEX + 9;
    public static final int MSG_CANCEL_PRESET = MSG_START_INDEX + 10;
    public static final int MSG_CHANGE_PRESET_NAME = MSG_START_INDEX + 11;
    public static final int MSG_CHANGE_GROUP_VALUE = MSG_START_INDEX + 12;
    public static final int MSG_CHANGE_TIMER = MSG_START_INDEX + 13;
    public static final int MSG_QUERY_TIMER = MSG_START_INDEX + 14;
    /**
     * Posted only by handleChannelValue, with a one-second delay, when a channel-value
     * notification is held back waiting for its second half; it is not part of the public API.
     */
    public static final int MSG_CHECK_PENDING_CHANNEL_VALUE = MSG_START_INDEX + 15;
    public static final int MSG_CHANGE_GROUP_CHANNEL_VALUE = MSG_START_INDEX + 16;
    public static final int MSG_SET_GROUPS = MSG_START_INDEX + 17;
    public static final int MSG_CLEAR_PRESET_VALUE = MSG_START_INDEX + 18;
    public static final int MSG_CHANGE_COLOR_LED_BRIGHTNESS = MSG_START_INDEX + 19;

    /**
     * Codes passed as the first argument of notifyListener. The second argument depends on the
     * code: CHANNEL_VALUE carries one changed Module or null for "several changed", CHANNEL_NAME
     * and the PRESET_* kinds carry the affected object or null, and TIMER carries the Timer
     * instance itself.
     */
    public static class UpdateType extends AbstractPasswordBleDevice.UpdateType {

        /**
         * Offset base for this class's update codes, kept apart from the MSG_ block and the Error
         * block.
         */
        private static final int START_INDEX = 10200;

        public static final int CHANNEL_VALUE = START_INDEX + 0;
        public static final int CHANNEL_NAME = START_INDEX + 1;
        /**
         * Sent with a null object whenever the preset setup bits or the in-use preset index
         * change, including changes made by updatePresetSetupStateInternal and
         * updatePresetInUseInternal.
         */
        public static final int PRESET_CONFIGURATION = START_INDEX + 2;
        public static final int PRESET_VALUE = START_INDEX + 3;
        public static final int PRESET_NAME = START_INDEX + 4;
        public static final int GROUP_VALUE = START_INDEX + 5;
        public static final int GROUP_NAME = START_INDEX + 6;
        public static final int TIMER = START_INDEX + 7;
        public static final int SENSOR = START_INDEX + 8;
        /**
         * Sent once, with a null object, after a SaveGroupsValueTask has applied all of its group
         * results, in addition to any per-group GROUP_VALUE events.
         */
        public static final int GROUPS_VALUE = START_INDEX + 9;
        public static final int PRESET_SETUP_STATE = START_INDEX + 10;
        public static final int PRESET_IN_USE = START_INDEX + 11;
        public static final int ENTERING_OTA_MODE = START_INDEX + 12;
    }

    /**
     * Codes passed to notifyError by handleTaskOnError, one per failing write task. Some are
     * shared: CHANGE_GROUP_VALUE_FAIL covers both group value and group channel value tasks, and
     * CLEAR_PRESET_VALUE_FAIL covers every SetPresetValuesTask failure.
     */
    public static class Error extends AbstractPasswordBleDevice.Error {

        private static final int START_INDEX = 20200;

        public static final int SHUT_DOWN_ALL_FAIL = START_INDEX + 0;
        public static final int CHANGE_RELAY_FAIL = START_INDEX + 1;
        public static final int CHANGE_SCR_FAIL = START_INDEX + 2;
        public static final int CHANGE_COLD_WARM_LED_FAIL = START_INDEX + 3;
        public static final int CHANGE_COLOR_LED_FAIL = START_INDEX + 4;
        public static final int CHANGE_MODULE_NAME_FAIL = START_INDEX + 5;
        public static final int SAVE_GROUP_VALUE_FAIL = START_INDEX + 6;
        public static final int SAVE_GROUP_ON_OFF_FAIL = START_INDEX + 7;
        public static final int SAVE_PRESET_VALUE_FAIL = START_INDEX + 8;
        public static final int APPLY_PRESET_VALUE_FAIL = START_INDEX + 9;
        public static final int CANCEL_PRESET_IN_USE_FAIL = START_INDEX + 10;
        public static final int CHANGE_PRESET_NAME_FAIL = START_INDEX + 11;
        public static final int CHANGE_GROUP_VALUE_FAIL = START_INDEX + 12;
        public static final int CHANGE_TIMER_FAIL = START_INDEX + 13;
        public static final int SAVE_GROUPS_VALUE_FAIL = START_INDEX + 14;
        public static final int CLEAR_PRESET_VALUE_FAIL = START_INDEX + 15;
        public static final int SET_COLOR_LED_BRIGHTNESS_FAIL = START_INDEX + 16;
    }

    /**
     * Common face of modules, groups and presets. getIndex is the object's own identity number,
     * while the value and name tables are keyed by separate indexes held in AbstractDeviceObject.
     * rename only queues a request; the stored name changes once the device reply comes back
     * through handleTaskOnDone.
     */
    public interface DeviceObject {

        String getName();

        int getIndex();

        boolean isOn();

        void rename(String name);
    }

    /**
     * Each refresh method re-reads the shared device tables and returns true only if this module's
     * cached view changed; the device collects the modules that returned true to decide whom to
     * notify.
     */
    public interface Module extends DeviceObject {

        boolean refreshValue();

        boolean refreshName();

        boolean refreshTimerValue();

        boolean refreshAll();

        Timer getTimer();
    }

    /**
     * Width markers read by getMaskLengthOfModule: a module implementing this one occupies a
     * single bit of a group mask and whole bytes in the channel array.
     */
    private interface OneByteValue {

        int getIndexOfValue();
    }

    /**
     * Marks a module that takes two consecutive channel bytes and two consecutive bits in a group
     * mask.
     */
    private interface TwoBytesValue {

        int getIndexOfValue();
    }

    /**
     * Marks a module that takes four consecutive channel bytes and four consecutive bits in a
     * group mask.
     */
    private interface FourBytesValue {

        int getIndexOfValue();
    }

    /**
     * Marks a module that is a single bit inside a shared channel byte. Modules with the same
     * value index are ordered by this offset, and consecutive BitValue modules take consecutive
     * group-mask bits.
     */
    private interface BitValue {

        int getIndexOfValue();

        int getOffsetOfValue();
    }

    /**
     * A group's membership comes from a bit mask stored per group value index. toggle and apply
     * send an on/off request that may name a preset to map, and the change overloads rewrite the
     * membership or set a value for all members.
     */
    public interface Group extends DeviceObject {

        boolean refreshValue();

        boolean refreshTimerValue();

        boolean refreshAll();

        void toggle(Preset mappingPreset);

        void apply(Preset mappingPreset);

        void change(List<Module> moduleList);

        void change(List<Module> moduleList, Preset mappingPreset, Module replacedModule);

        void change(int value);

        boolean contains(Module module);

        List<Module> getMemberList();

        boolean isConfigured();

        Timer getTimer();
    }

    /**
     * isOn means "this preset is the one in use", and isSetup reflects its bit in the preset setup
     * array; both are refreshed from device-wide state rather than kept per preset.
     */
    public interface Preset extends DeviceObject {

        boolean refreshValue();

        boolean refreshName();

        boolean refreshSetupState();

        boolean refreshUseState();

        boolean refreshAll();

        boolean isSetup();

        void toggle();

        byte[] getValue();

        void save();

        void clear();
    }

    /**
     * initDevice must be called before changeTimer, because the timer sends its change through the
     * device it was bound to. refresh copies another instance's fields into this one and returns
     * whether anything differed, so the bound instance held by a module or group stays the one
     * listeners see.
     */
    public interface Timer {

        void initDevice(AbstractPowerControlDevice device);

        int getIndex();

        boolean refresh(Timer timer);

        byte[] getBytes();

        void changeTimer(int status, int value);
    }

    /**
     * Converts the raw bytes of one timer slot into a Timer. Without a parser set, every
     * refreshTimerValue returns false and module and group timers stay null.
     */
    public interface TimerParser {

        Timer parse(int index, byte[] data);
    }

    /**
     * Filled by beforeFirePredefinedTasksOver and addModules, kept sorted by orderModuleList; the
     * group mask layout depends on this order.
     */
    protected List<Module> mModuleList = new ArrayList<Module>();

    protected List<Group> mGroupList = new ArrayList<Group>();

    protected List<Preset> mPresetList = new ArrayList<Preset>();

    /**
     * Possible values of mWorkMode, read from the device by ReadWorkModeTask during or after
     * connection.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_OTA = 1;

    /**
     * Used by handleNotification to decode a raw notification into a typed characteristic;
     * getProfile returns it as is.
     */
    protected Profile mProfile;

    /**
     * 服务的协议版本
     */
    protected int mServiceVersion;

    /**
     * Set from the basic information read; it sizes mChannelValues and is passed to most write
     * tasks and to the full-range channel read.
     */
    protected int mChannelNumber;

    protected int mPresetNumber;

    protected int mGroupNumber;

    protected int mTimerNumber;

    /**
     * Returned by getMaxLengthOfModuleName so callers can limit a rename before it is sent.
     */
    protected int mMaxLengthOfName;

    /**
     * Per-table name capacities taken from the basic information read; this class only stores
     * them.
     */
    protected int mChannelNameNumber;

    protected int mPresetNameNumber;

    protected int mGroupNameNumber;

    /**
     * One byte per channel slot, indexed by each module's mIndexOfValue. It is null until
     * ReadBasicInformationTask completes and again after cleanEveryThing, and while null every
     * channel update is dropped.
     */
    protected byte[] mChannelValues;

    /**
     * Keyed by a module's name index, not by its module index; entries absent from an update are
     * kept.
     */
    protected SparseArray<String> mChannelNameList = new SparseArray<String>();

    /**
     * Bit i%8 of byte i/8 is set when preset i is set up; for example preset 10 is bit 2 of byte
     * 1.
     */
    protected byte[] mPresetSetupStates;

    /**
     * Index of the preset currently applied, or -1 when none; presets compare it with their own
     * index in refreshUseState.
     */
    protected int mPresetInUse = -1;

    /**
     * Preset value arrays keyed by preset value index; a stored array is replaced only when its
     * contents differ from the new one.
     */
    protected SparseArray<byte[]> mPresetValueList = new SparseArray<byte[]>();

    protected SparseArray<String> mPresetNameList = new SparseArray<String>();

    /**
     * Group membership masks keyed by group value index; group refreshValue and
     * GroupChange.getData both read from here.
     */
    protected SparseArray<byte[]> mGroupValueList = new SparseArray<byte[]>();

    /**
     * Raw timer bytes keyed by timer index; modules and groups share this table, each reading its
     * own mIndexOfTimer slot.
     */
    protected SparseArray<byte[]> mTimerValueList = new SparseArray<byte[]>();

    protected TaskHandler mConnectingTaskHandler;

    protected TaskHandler mConnectedTaskHandler;

    /**
     * Reset to MODE_NORMAL by cleanEveryThing and overwritten by ReadWorkModeTask; changes are
     * stored without notifying listeners.
     */
    private int mWorkMode = MODE_NORMAL;

    public AbstractPowerControlDevice(Context context, String name,
            String address, Looper looper, boolean quitLooperWhenDestroy) {
        super(context, name, address, looper, quitLooperWhenDestroy);
    }

    public AbstractPowerControlDevice(Context context, String name,
            String address) {
        super(context, name, address);
    }

    public AbstractPowerControlDevice(Context context,
            BluetoothDevice bluetoothDevice, int rssi, boolean available) {
        super(context, bluetoothDevice, rssi, available);
    }

    public AbstractPowerControlDevice(Context context,
            BluetoothDevice bluetoothDevice, int rssi, boolean available,
            Looper looper, boolean quitLooperWhenDestroy) {
        super(context, bluetoothDevice, rssi, available, looper,
                quitLooperWhenDestroy);
    }

    /**
     * Set by the subclass or caller before the connect chain ends, since modules and groups build
     * their timers with it during refreshAll.
     */
    private TimerParser mTimerParser;

    public void setTimerParser(TimerParser parser) {
        mTimerParser = parser;
    }

    @Override
    public Profile getProfile() {
        return mProfile;
    }

    /**
     * Returns a copy so callers can iterate while connect or addModules changes the live list; the
     * module objects themselves are shared.
     */
    public List<Module> getModuleList() {
        List<Module> moduleList = new ArrayList<Module>();
        moduleList.addAll(mModuleList);
        return moduleList;
    }

    public List<Group> getGroupList() {
        List<Group> groupList = new ArrayList<Group>();
        groupList.addAll(mGroupList);
        return groupList;
    }

    public List<Preset> getPresetList() {
        List<Preset> presetList = new ArrayList<Preset>();
        presetList.addAll(mPresetList);
        return presetList;
    }

    /**
     * Removing any queued shutdown first folds repeated calls made before the handler runs into a
     * single request.
     */
    public void shutdownAllModules() {
        LogExt.d(getTag(), "shutdownAllModules()");
        mHandler.removeMessages(MSG_SHUTDOWN_ALL_MODULES);
        mHandler.sendEmptyMessage(MSG_SHUTDOWN_ALL_MODULES);
    }

    public int getMaxLengthOfModuleName() {
        return mMaxLengthOfName;
    }

    public int getWorkMode() {
        return mWorkMode;
    }

    /**
     * Hooks that choose which indexes the connect chain fetches for each table; this class returns
     * an empty list, and subclasses override them with the indexes their defined objects use.
     */
    protected List<Integer> getIndexListOfChannelNamesInUse() {
        return new ArrayList<Integer>();
    }

    protected List<Integer> getIndexListOfPresetValuesInUse() {
        return new ArrayList<Integer>();
    }

    protected List<Integer> getIndexListOfPresetNamesInUse() {
        return new ArrayList<Integer>();
    }

    protected List<Integer> getIndexListOfGroupValuesInUse() {
        return new ArrayList<Integer>();
    }

    protected List<Integer> getIndexListOfGroupNamesInUse() {
        return new ArrayList<Integer>();
    }

    protected List<Integer> getIndexListOfTimerValuesInUse() {
        return new ArrayList<Integer>();
    }

    /**
     * Dispatches on the concrete task type and hands anything unknown to the superclass. While the
     * predefined connect chain is still running, updates are silent, so the initial loads fill the
     * tables without firing listener events.
     */
    @Override
    protected void handleTaskOnDone(TaskHandler handler, Task task) {
        boolean predefinedTaskFired = handler.isPredefinedTaskOver();
        boolean silentUpdate = !predefinedTaskFired;
        if (task instanceof ReadBasicInformationTask) {
            BasicInformationCharacteristic characteristic = ((ReadBasicInformationTask) task)
                    .getResult();
            // All counts are replaced together from one read; mChannelValues is reallocated to the
            // new channel count, so any earlier channel values are discarded here.
            mServiceVersion = characteristic.getVersion();
            mChannelNumber = characteristic.getChannelNumber();
            mPresetNumber = characteristic.getPresetNumber();
            mGroupNumber = characteristic.getGroupNumber();
            mTimerNumber = characteristic.getTimerNumber();
            mMaxLengthOfName = characteristic.getMaxLengthOfName();
            mChannelNameNumber = characteristic.getMaxNumberOfChannelName();
            mPresetNameNumber = characteristic.getMaxNumberOfPresetName();
            mGroupNameNumber = characteristic.getMaxNumberOfGroupName();

            // GetChannelValueTask follows this task in the connect chain, so the array exists
            // before the first channel read arrives.
            mChannelValues = new byte[mChannelNumber];

        } else if (task instanceof GetChannelValueTask) {
            updateChannelValueInternal(((GetChannelValueTask) task).getResult()
                    .getValue(), silentUpdate);
        } else if (task instanceof GetChannelNamesTask) {
            updateChannelNameInternal(((GetChannelNamesTask) task).getResult(),
                    silentUpdate);
        } else if (task instanceof GetPresetConfigurationTask) {
            updatePresetConfigurationInternal(
                    ((GetPresetConfigurationTask) task).getResult(),
                    silentUpdate);
        } else if (task instanceof GetPresetValuesTask) {
            updatePresetValueInternal(((GetPresetValuesTask) task).getResult(),
                    silentUpdate);
        } else if (task instanceof GetPresetNamesTask) {
            updatePresetNameInternal(((GetPresetNamesTask) task).getResult(),
                    silentUpdate);
        } else if (task instanceof GetGroupValuesTask) {
            updateGroupValueInternal(((GetGroupValuesTask) task).getResult(),
                    silentUpdate);
        } else if (task instanceof GetGroupNamesTask) {
            updateGroupNameInternal(((GetGroupNamesTask) task).getResult(),
                    silentUpdate);
        } else if (task instanceof GetTimerValuesTask) {
            updateTimerInternal(((GetTimerValuesTask) task).getResult(),
                    silentUpdate);
        } else if (task instanceof GetSensorDataTask) {
            // The sensor task may finish without having run, and its result is used only when it
            // actually executed.
            if (((GetSensorDataTask) task).executed()) {
                updateSensorValueInternal(
                        ((GetSensorDataTask) task).getResult(), silentUpdate);
            }

        } else if (task instanceof ShutdownAllModulesTask) {
            updateChannelValueInternal(((ShutdownAllModulesTask) task)
                    .getResult().getValue(), silentUpdate);
        } else if (task instanceof ChangeRelayTask) {
            // Updating silently and then sending one CHANNEL_VALUE with null gives the listener a
            // single event for a user change. Because the update itself is silent, the
            // preset-in-use check in updateChannelValueInternal is also skipped on this path.
            updateChannelValueInternal(((ChangeRelayTask) task).getResult()
                    .getValue(), true);
            if (!silentUpdate) {
                notifyListener(UpdateType.CHANNEL_VALUE, null);
            }
        } else if (task instanceof ChangeScrTask) {
            updateChannelValueInternal(((ChangeScrTask) task).getResult()
                    .getValue(), true);
            if (!silentUpdate) {
                notifyListener(UpdateType.CHANNEL_VALUE, null);
            }
        } else if (task instanceof ChangeColdWarmLedTask) {
            updateChannelValueInternal(((ChangeColdWarmLedTask) task)
                    .getResult().getValue(), true);
            if (!silentUpdate) {
                notifyListener(UpdateType.CHANNEL_VALUE, null);
            }
        } else if (task instanceof ChangeColorLedTask) {
            // The brightness refresh runs after updateChannelValueInternal, so getColor already
            // returns the colour the device reported back.
            ChangeColorLedTask cc = (ChangeColorLedTask) task;
            updateChannelValueInternal(cc.getResult().getValue(), true);
            // 即使没有新的颜色值，也可能有新的亮度值需要更新
            AbstractColorLed colorLed = cc.getChange().mModule;
            colorLed.updateBrightestColorAndBrightness(colorLed.getColor());
            if (!silentUpdate) {
                notifyListener(UpdateType.CHANNEL_VALUE, null);
            }
        } else if (task instanceof RenameModuleTask) {
            // A single rename result is wrapped in a one-entry table so it goes through the same
            // merge-and-notify path as the bulk name load.
            SparseArray<String> nameList = new SparseArray<String>();
            RenameModuleTask renameModuleTask = (RenameModuleTask) task;
            nameList.put(renameModuleTask.getResult().getIndex(),
                    renameModuleTask.getResult().getName());
            updateChannelNameInternal(nameList, silentUpdate);

        } else if (task instanceof SaveGroupValueTask) {
            // This task can return up to three results. Channel and preset results are applied
            // only when present, while the group mask result is always applied.
            SaveGroupValueTask sgv = (SaveGroupValueTask) task;
            ChannelValueCharacteristic characteristic = sgv
                    .getChannelValueResult();
            if (characteristic != null) {
                updateChannelValueInternal(characteristic.getValue(),
                        silentUpdate);
            }
            PresetValueCharacteristic presetValueCharacteristic = sgv
                    .getPresetValueResult();
            if (presetValueCharacteristic != null) {
                SparseArray<byte[]> presetValueList = new SparseArray<byte[]>();
                presetValueList.put(presetValueCharacteristic.getIndex(),
                        presetValueCharacteristic.getPresetValue());
                updatePresetValueInternal(presetValueList, silentUpdate);
            }
            SparseArray<byte[]> groupValueList = new SparseArray<byte[]>();
            groupValueList
                    .put(sgv.getGroupValueResult().getIndex(), sgv
                            .getGroupValueResult().getGroupValues());
            updateGroupValueInternal(groupValueList, silentUpdate);

        } else if (task instanceof SaveGroupsValueTask) {
            SaveGroupsValueTask sgv = (SaveGroupsValueTask) task;
            ChannelValueCharacteristic characteristic = sgv
                    .getChannelValueResult();
            if (characteristic != null) {
                updateChannelValueInternal(characteristic.getValue(),
                        silentUpdate);
            }
            // The plural task returns tables of preset and group results, applied in one pass
            // each; GROUPS_VALUE is sent after the per-group events.
            updatePresetValueInternal(sgv.getPresetValueResults(), silentUpdate);
            updateGroupValueInternal(sgv.getGroupValueResults(), silentUpdate);
            if (!silentUpdate) {
                notifyListener(UpdateType.GROUPS_VALUE, null);
            }
        } else if (task instanceof ChangeGroupOnOffTask) {
            updateChannelValueInternal(((ChangeGroupOnOffTask) task)
                    .getResult().getValue(), silentUpdate);
            // Turning a group on or off can change any LED, so every colour LED recomputes its
            // brightest colour and brightness from its refreshed colour.
            for (Module module : getModuleList()) {
                if (module instanceof AbstractColorLed) {
                    AbstractColorLed colorLed = (AbstractColorLed) module;
                    colorLed.updateBrightestColorAndBrightness(colorLed
                            .getColor());
                }
            }

        } else if (task instanceof SavePresetValueTask) {
            SavePresetValueTask sp = (SavePresetValueTask) task;
            // The setup bit is set before the value is stored, so a listener reacting to
            // PRESET_CONFIGURATION already sees the preset as set up.
            updatePresetSetupStateInternal(sp.getResult().getIndex(),
                    silentUpdate);
            SparseArray<byte[]> presetValueList = new SparseArray<byte[]>();
            presetValueList
                    .put(sp.getResult().getIndex(), sp.getResult()
                            .getPresetValue());
            updatePresetValueInternal(presetValueList, silentUpdate);
        } else if (task instanceof ApplyPresetValueTask) {
            ApplyPresetValueTask ap = (ApplyPresetValueTask) task;
            // The in-use index is set first; the channel update that follows compares the channel
            // values with this preset's stored value, and if they differ in a non-silent update,
            // in-use is reset to -1.
            updatePresetInUseInternal(ap.getIndex(), silentUpdate);
            updateChannelValueInternal(ap.getResult().getValue(), silentUpdate);

        } else if (task instanceof CancelPresetInUseTask) {
            // This task's result is already a channel value array in the [start, end, values...]
            // form that updateChannelValueInternal expects.
            updateChannelValueInternal(((CancelPresetInUseTask) task)
                    .getResult(), silentUpdate);

        } else if (task instanceof RenamePresetTask) {
            SparseArray<String> presetNameList = new SparseArray<String>();
            RenamePresetTask renamePresetTask = (RenamePresetTask) task;
            presetNameList.put(renamePresetTask.getResult().getIndex(),
                    renamePresetTask.getResult().getName());
            updatePresetNameInternal(presetNameList, silentUpdate);

        } else if (task instanceof ChangeGroupValueTask) {
            updateChannelValueInternal(((ChangeGroupValueTask) task)
                    .getResult().getValue(), silentUpdate);

        } else if (task instanceof ChangeTimerTask) {
            // A single timer result is wrapped in a one-entry table so it reaches every module and
            // group bound to that timer index.
            SparseArray<byte[]> timerValueList = new SparseArray<byte[]>();
            ChangeTimerTask changeTimerTask = (ChangeTimerTask) task;
            timerValueList.put(changeTimerTask.getResult().getIndex(),
                    changeTimerTask.getResult().getTimerValue());
            updateTimerInternal(timerValueList, silentUpdate);
        } else if (task instanceof GetTimerValueTask) {
            SparseArray<byte[]> timerValueList = new SparseArray<byte[]>();
            GetTimerValueTask queryTimerTask = (GetTimerValueTask) task;
            timerValueList.put(queryTimerTask.getResult().getIndex(),
                    queryTimerTask.getResult().getTimerValue());
            updateTimerInternal(timerValueList, silentUpdate);
        } else if (task instanceof ChangeGroupChannelValueTask) {
            updateChannelValueInternal(
                    ((ChangeGroupChannelValueTask) task).getResult().getValue(),
                    silentUpdate);
        } else if (task instanceof SetPresetValuesTask) {
            updatePresetValueInternal(
                    ((SetPresetValuesTask) task).getResult(), silentUpdate);

        } else if (task instanceof SetColorLedBrightnessTask) {
            // The brightness from the task is stored before channel values are applied.
            // refreshValue only recomputes brightness when the brightest colour was unset or the
            // colour turns black, so this value normally survives the channel update.
            SetColorLedBrightnessTask setBrightness = (SetColorLedBrightnessTask) task;
            setBrightness.getChange().mModule.updateBrightness(setBrightness
                    .getResult());
            updateChannelValueInternal(setBrightness
                    .getChannelValueCharacteristic().getValue(), silentUpdate);

        } else if (task instanceof ReadWorkModeTask) {
            updateWorkModeInternal(((ReadWorkModeTask) task).getResult()
                    .getWorkMode(), silentUpdate);
        } else {
            super.handleTaskOnDone(handler, task);
        }
    }

    /**
     * Maps each failed write task to its error code; tasks not listed here go to the superclass. A
     * failed timer query is only logged.
     */
    @Override
    protected void handleTaskOnError(TaskHandler handler, Task task,
            int errorCode) {
        if (task instanceof ShutdownAllModulesTask) {
            notifyError(Error.SHUT_DOWN_ALL_FAIL, false);
        } else if (task instanceof ChangeRelayTask) {
            notifyError(Error.CHANGE_RELAY_FAIL, false);
        } else if (task instanceof ChangeScrTask) {
            notifyError(Error.CHANGE_SCR_FAIL, false);
        } else if (task instanceof ChangeColdWarmLedTask) {
            notifyError(Error.CHANGE_COLD_WARM_LED_FAIL, false);
        } else if (task instanceof ChangeColorLedTask) {
            notifyError(Error.CHANGE_COLOR_LED_FAIL, false);
        } else if (task instanceof RenameModuleTask) {
            notifyError(Error.CHANGE_MODULE_NAME_FAIL, false);
        } else if (task instanceof SaveGroupValueTask) {
            notifyError(Error.SAVE_GROUP_VALUE_FAIL, false);
        } else if (task instanceof SaveGroupsValueTask) {
            notifyError(Error.SAVE_GROUPS_VALUE_FAIL, false);
        } else if (task instanceof ChangeGroupOnOffTask) {
            notifyError(Error.SAVE_GROUP_ON_OFF_FAIL, false);
        } else if (task instanceof SavePresetValueTask) {
            notifyError(Error.SAVE_PRESET_VALUE_FAIL, false);
        } else if (task instanceof ApplyPresetValueTask) {
            notifyError(Error.APPLY_PRESET_VALUE_FAIL, false);
        } else if (task instanceof CancelPresetInUseTask) {
            notifyError(Error.CANCEL_PRESET_IN_USE_FAIL, false);
        } else if (task instanceof RenamePresetTask) {
            notifyError(Error.CHANGE_PRESET_NAME_FAIL, false);
        } else if (task instanceof ChangeGroupValueTask) {
            notifyError(Error.CHANGE_GROUP_VALUE_FAIL, false);
        } else if (task instanceof ChangeTimerTask) {
            notifyError(Error.CHANGE_TIMER_FAIL, false);
        } else if (task instanceof GetTimerValueTask) {
            LogExt.d(getTag(), "fail to query timer");
        } else if (task instanceof ChangeGroupChannelValueTask) {
            notifyError(Error.CHANGE_GROUP_VALUE_FAIL, false);
        } else if (task instanceof SetPresetValuesTask) {
            notifyError(Error.CLEAR_PRESET_VALUE_FAIL, false);
        } else if (task instanceof SetColorLedBrightnessTask) {
            // Only this specific task error is reported for a brightness change; other error codes
            // from this task are ignored.
            if (errorCode == TaskError.SET_COLOR_LED_BRIGHTNESS_FAIL) {
                notifyError(Error.SET_COLOR_LED_BRIGHTNESS_FAIL, false);
            }
        } else {
            super.handleTaskOnError(handler, task, errorCode);
        }
    }

    /**
     * Called for a notification that carries all group masks at once; decoding it into
     * mGroupValueList and notifying is left to the subclass.
     */
    protected abstract void handleAllGroupValues(GroupValueCharacteristic result,
            boolean silentUpdate);

    /**
     * Handles only the power-control notification characteristic. Its first byte picks the path:
     * channel-value notifications go through fragment reassembly, and all other kinds are decoded
     * through the profile and dispatched on their content type.
     */
    @Override
    protected void handleNotification(TaskHandler handler,
            CharacteristicData charData) {
        boolean silentUpdate = !handler.isPredefinedTaskOver();
        if (NotificationCharacteristic.sUuid.equals(charData.mCharUuid)) {
            // An empty payload has no first byte to dispatch on.
            if (charData.mValue == null || charData.mValue.length == 0) {
                LogExt.w(getTag(), "receive empty notification, ignore");
                return;
            }
            if (charData.mValue[0] != NotificationCharacteristic.ID_CHANNEL_VALUE) {
                Characteristic characteristic = mProfile.get(charData);
                if (characteristic instanceof NotificationCharacteristic) {
                    NotificationCharacteristic notification = (NotificationCharacteristic) characteristic;
                    Characteristic characteristic2 = notification.getContent();
                    if (characteristic2 instanceof PresetValueCharacteristic) {
                        PresetValueCharacteristic presetValueCharacteristic = (PresetValueCharacteristic) characteristic2;
                        // Among preset notifications, only the "query preset in use" operation is
                        // acted on; it moves the in-use index.
                        if (presetValueCharacteristic.getOperation() == PresetValueCharacteristic.OPERATION_QUERY_PRESET_IN_USE) {
                            updatePresetInUseInternal(
                                    presetValueCharacteristic.getIndex(),
                                    silentUpdate);
                        }
                    } else if (characteristic2 instanceof TimerCharacteristic) {
                        SparseArray<byte[]> timerValueList = new SparseArray<byte[]>();
                        TimerCharacteristic timerCharacteristic = (TimerCharacteristic) characteristic2;
                        timerValueList.put(timerCharacteristic.getIndex(),
                                timerCharacteristic.getTimerValue());
                        updateTimerInternal(timerValueList, silentUpdate);
                    } else if (characteristic2 instanceof SensorCharacteristic) {
                        updateSensorValueInternal(
                                (SensorCharacteristic) characteristic2,
                                silentUpdate);
                    } else if (characteristic2 instanceof GroupValueCharacteristic) {
                        GroupValueCharacteristic groupValueCharacteristic = (GroupValueCharacteristic) characteristic2;
                        switch (groupValueCharacteristic.getOperation()) {
                            // A single group result is wrapped in a one-entry table; the
                            // all-groups form is left to handleAllGroupValues.
                            case GroupValueCharacteristic.OPERATION_QUERY:
                                SparseArray<byte[]> groupValueList = new SparseArray<byte[]>();
                                groupValueList.put(
                                        groupValueCharacteristic.getIndex(),
                                        groupValueCharacteristic
                                                .getGroupValues());
                                updateGroupValueInternal(groupValueList,
                                        silentUpdate);
                                break;
                            case GroupValueCharacteristic.OPERATION_QUERY_ALL:
                                handleAllGroupValues(groupValueCharacteristic,
                                        silentUpdate);
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                // Channel values that arrive before the basic information read have no array to
                // land in and are dropped; the connect chain reads the full range afterwards.
                if (mChannelValues == null) {
                    LogExt.w(getTag(),
                            "receive channel value notification before init, ignore");
                    return;
                }
                // Returns null while waiting for a second fragment or after discarding a
                // mismatched one; only complete or merged data continues.
                charData = handleChannelValue(charData);
                if (charData != null) {
                    NotificationCharacteristic notification = (NotificationCharacteristic) mProfile.get(charData);
                    Characteristic characteristic2 = notification.getContent();
                    if (characteristic2 instanceof ChannelValueCharacteristic) {
                        // As with user changes, the values are applied silently and one null
                        // CHANNEL_VALUE event follows, unless the connect chain is still running.
                        updateChannelValueInternal(characteristic2.getValue(), true);
                        if (!silentUpdate) {
                            notifyListener(UpdateType.CHANNEL_VALUE, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * The first fragment of a split channel-value notification, waiting for its partner;
     * mPendingChannelValueWrong is set once a fragment fails to match, after which later fragments
     * are ignored until the pending check clears both and re-reads all channels.
     */
    private CharacteristicData mPendingChannelValue;
    private boolean mPendingChannelValueWrong;

    /**
     * The packet layout is byte 0 kind, byte 1 fragment index, byte 2 start channel, byte 3 end
     * channel, then one payload byte per channel. Data is complete when end - start + 1 equals
     * length - 4. For example, start 0 and end 9 in a 14-byte packet is complete, while a first
     * fragment of 8 bytes carries only 4 of the 10 values.
     */
    private CharacteristicData handleChannelValue(CharacteristicData newData) {
        LogExt.d(getTag(), "handleChannelValue()");
        // Fewer than four bytes cannot hold the header that the following reads index into.
        if (newData.mValue.length < 4) {
            LogExt.w(getTag(), "channel value notification too short, ignore");
            return null;
        }
        byte dataIndex = newData.mValue[1];
        byte startIndex = newData.mValue[2];
        byte endIndex = newData.mValue[3];
        LogExt.d(getTag(), "mPendingChannelValue is " + (mPendingChannelValue == null ? "" : ("not null, index is " + dataIndex)));
        if (mPendingChannelValue == null) {
            if (dataIndex == 0) {
                if (endIndex - startIndex + 1 == newData.mValue.length - 4) {
                    // 如果是从00开始并且完整，不需要对数据进行缓冲处理，直接返回新数据
                    LogExt.d(getTag(), "complete data, return directly");
                    return newData;
                } else {
                    // 如果是从00开始但并不完整，需要对数据进行缓冲处理
                    mPendingChannelValue = newData;
                    // If no matching second fragment arrives within 1000 ms,
                    // MSG_CHECK_PENDING_CHANNEL_VALUE drops the cache and issues a full channel
                    // read instead.
                    mHandler.sendEmptyMessageDelayed(MSG_CHECK_PENDING_CHANNEL_VALUE,
                            1000);
                    LogExt.d(getTag(), "incomplete message which index is 0, cached");
                    return null;
                }
            } else {
                // 如果不是从00开始，仍然缓存数据并等待检查
                mPendingChannelValue = newData;
                mHandler.sendEmptyMessageDelayed(MSG_CHECK_PENDING_CHANNEL_VALUE, 1000);
                LogExt.d(getTag(), "wrong data which index is " + dataIndex + ", still try to check");
                return null;
            }
        } else {
            if (dataIndex == 0) {
                // 如果有缓冲数据却收到从00开始的数据，忽略该数据，并设置丢弃标志
                LogExt.d(getTag(), "wrong data which index is " + dataIndex + ", ignore");
                // The pending fragment is kept and the timeout stays scheduled, so the full
                // re-read still happens; only that check clears the flag.
                mPendingChannelValueWrong = true;
                return null;
            } else {
                if (mPendingChannelValueWrong) {
                    LogExt.d(getTag(), "since wrong data has been received before, ignore");
                    return null;
                } else {
                    // A second fragment is accepted only if it names the same start and end as the
                    // first and both payloads together exactly fill the range. For example, start
                    // 0, end 9, with a 4-byte first payload and a 6-byte second payload gives 4 +
                    // 6 = 10 = 9 - 0 + 1.
                    if (startIndex == mPendingChannelValue.mValue[2]
                            && endIndex == mPendingChannelValue.mValue[3]
                            && endIndex - startIndex + 1 == newData.mValue.length
                                    - 4 + mPendingChannelValue.mValue.length - 4) {
                        // 如果startIndex和endIndex相同并且数据长度正确，将两段数据组合并清空缓冲数据
                        byte[] bytes = new byte[(endIndex + 4) - startIndex + 1];
                        bytes[0] = NotificationCharacteristic.ID_CHANNEL_VALUE;
                        // The fragment index is reset to 0, so the merged packet has the same
                        // shape as an unsplit, complete one.
                        bytes[1] = 0;
                        bytes[2] = startIndex;
                        bytes[3] = endIndex;
                        // The pending payload goes first, then the new payload starts right after
                        // it: at offset mPendingChannelValue.mValue.length, which is 4 header
                        // bytes plus the first payload length.
                        System.arraycopy(mPendingChannelValue.mValue, 4, bytes,
                                4, mPendingChannelValue.mValue.length - 4);
                        System.arraycopy(newData.mValue, 4, bytes,
                                mPendingChannelValue.mValue.length,
                                newData.mValue.length - 4);
                        // Wrapped as a fresh CharacteristicData so that mProfile.get decodes it
                        // exactly like a single notification.
                        newData = new CharacteristicData(
                                GeneralPowerControlService.sUuid,
                                NotificationCharacteristic.sUuid, bytes);
                        mPendingChannelValue = null;
                        // The complete data has arrived, so the fallback full read is no longer
                        // needed.
                        mHandler.removeMessages(MSG_CHECK_PENDING_CHANNEL_VALUE);
                        return newData;
                    } else {
                        // 否则设置丢弃标志，忽略新数据
                        mPendingChannelValueWrong = true;
                        LogExt.d(getTag(), "wrong data which index is " + dataIndex + ", ignore");
                        return null;
                    }
                }
            }
        }
    }

    /**
     * Thread that drives timer countdowns. It is created in ConnectingTaskHandler.start and
     * cancelled in ConnectedTaskHandler.stop, and startTimerTask and cancelTimerTask do nothing
     * while it is null.
     */
    private java.util.Timer mTimerSimulator;

    /**
     * Input is [start, end, value for start, ..., value for end]. For example, {2, 3, 0x10, 0x20}
     * writes 0x10 to slot 2 and 0x20 to slot 3. It needs at least the two header bytes and an
     * allocated mChannelValues.
     */
    protected void updateChannelValueInternal(byte[] channelValues,
            boolean silentUpdate) {
        LogExt.d(getTag(), "updateChannelValueInternal(" + Utils.toHexString(channelValues) + ", " + silentUpdate + ")");
        if (channelValues == null || channelValues.length < 2
                || mChannelValues == null) {
            LogExt.w(getTag(), "invalid channel value data, ignore");
            return;
        }
        byte startIndex = channelValues[0];
        byte endIndex = channelValues[1];
        // Rejects a negative start, an end past the array, or a payload shorter than the range;
        // with a 8-slot array, {6, 8, ...} is dropped. When start is greater than end, the write
        // loop below simply does nothing.
        if (startIndex <= endIndex
                && (startIndex < 0 || endIndex >= mChannelValues.length
                        || endIndex - startIndex + 3 > channelValues.length)) {
            LogExt.w(getTag(), "channel value range out of bounds, ignore");
            return;
        }
        for (int i = startIndex; i <= endIndex; i++) {
            byte oldValue = mChannelValues[i];
            byte newValue = channelValues[i - startIndex + 2];
            if (oldValue != newValue) {
                mChannelValues[i] = newValue;
            }
        }
        // Every module re-reads its slice, and only those whose view changed are returned, so
        // unchanged modules produce no events.
        List<Module> modules = onChannelValueChanged();
        if (!silentUpdate) {
            // One changed module is named in the event; several changed modules produce a single
            // event with null, which tells the listener to re-read everything; no changes produce
            // no event.
            if (modules.size() == 1) {
                notifyListener(UpdateType.CHANNEL_VALUE, modules.get(0));
            } else if (modules.size() > 1) {
                notifyListener(UpdateType.CHANNEL_VALUE, null);
            }
        }

        // 由于已有通道数据发生变化，比较预置是否仍在使用状态
        if (mPresetInUse >= 0 && !silentUpdate
                && !Utils.isSame(mChannelValues, mPresetValueList.get(mPresetInUse))) {
            updatePresetInUseInternal(-1, silentUpdate);
        }
    }

    /**
     * Overridable hook; the default asks each module in mModuleList to refresh its value.
     */
    protected List<Module> onChannelValueChanged() {
        List<Module> updatedModules = new ArrayList<Module>();
        for (Module module : mModuleList) {
            if (module.refreshValue()) {
                updatedModules.add(module);
            }
        }
        return updatedModules;
    }

    /**
     * Merges by name index: listed entries replace differing stored names, and names not listed
     * are left as they were.
     */
    protected void updateChannelNameInternal(SparseArray<String> channelNameList,
            boolean silentUpdate) {
        LogExt.d(getTag(), "updateChannelNameInternal(., " + silentUpdate + ")");
        for (int i = 0; i < channelNameList.size(); i++) {
            int index = channelNameList.keyAt(i);
            String newName = channelNameList.valueAt(i);
            String oldName = mChannelNameList.get(index);
            if (!TextUtils.equals(newName, oldName)) {
                mChannelNameList.put(index, newName);
            }
        }
        // Unlike channel values, each renamed module gets its own CHANNEL_NAME event.
        List<Module> modules = onChannelNameChanged();
        if (!silentUpdate) {
            for (Module module : modules) {
                notifyListener(UpdateType.CHANNEL_NAME, module);
            }
        }
    }

    protected List<Module> onChannelNameChanged() {
        List<Module> updatedModules = new ArrayList<Module>();
        for (Module module : mModuleList) {
            if (module.refreshName()) {
                updatedModules.add(module);
            }
        }
        return updatedModules;
    }

    /**
     * Replaces the whole setup array and in-use index from one read; a single PRESET_CONFIGURATION
     * event with null is sent only if either one differs.
     */
    protected void updatePresetConfigurationInternal(
            PresetConfiguration presetConfiguration, boolean silentUpdate) {
        LogExt.d(getTag(), "updatePresetConfigurationInternal(., "
                + silentUpdate + ")");
        if (!Utils.isSame(mPresetSetupStates,
                presetConfiguration.mPresetSetupState)
                || mPresetInUse != presetConfiguration.mPresetInUse) {
            mPresetSetupStates = presetConfiguration.mPresetSetupState;
            mPresetInUse = presetConfiguration.mPresetInUse;
            if (!silentUpdate) {
                notifyListener(UpdateType.PRESET_CONFIGURATION, null);
            }
        }
    }

    /**
     * Merges by preset value index, replacing stored arrays whose contents differ, then sends one
     * PRESET_VALUE event per preset whose view changed.
     */
    protected void updatePresetValueInternal(
            SparseArray<byte[]> presetValueList, boolean silentUpdate) {
        LogExt.d(getTag(), "updatePresetValueInternal(., " + silentUpdate
                + ")");
        for (int i = 0; i < presetValueList.size(); i++) {
            int index = presetValueList.keyAt(i);
            byte[] newValue = presetValueList.valueAt(i);
            byte[] oldValue = mPresetValueList.get(index);
            if (!Utils.isSame(newValue, oldValue)) {
                mPresetValueList.put(index, newValue);
            }
        }
        List<Preset> presets = onPresetValueChanged();
        if (!silentUpdate) {
            for (Preset preset : presets) {
                notifyListener(UpdateType.PRESET_VALUE, preset);
            }
        }
    }

    private List<Preset> onPresetValueChanged() {
        List<Preset> updatedPresets = new ArrayList<Preset>();
        for (Preset preset : mPresetList) {
            if (preset.refreshValue()) {
                updatedPresets.add(preset);
            }
        }
        return updatedPresets;
    }

    protected void updatePresetNameInternal(SparseArray<String> presetNameList,
            boolean silentUpdate) {
        LogExt.d(getTag(), "updatePresetNameInternal(., " + silentUpdate
                + ")");
        for (int i = 0; i < presetNameList.size(); i++) {
            int index = presetNameList.keyAt(i);
            String newName = presetNameList.valueAt(i);
            String oldName = mPresetNameList.get(index);
            if (!TextUtils.equals(newName, oldName)) {
                mPresetNameList.put(index, newName);
            }
        }
        List<Preset> presets = onPresetNameChanged();
        if (!silentUpdate) {
            for (Preset preset : presets) {
                notifyListener(UpdateType.PRESET_NAME, preset);
            }
        }
    }

    protected List<Preset> onPresetNameChanged() {
        List<Preset> updatedPresets = new ArrayList<Preset>();
        for (Preset preset : mPresetList) {
            if (preset.refreshName()) {
                updatedPresets.add(preset);
            }
        }
        return updatedPresets;
    }

    /**
     * Group names are not stored by this class; the base method does nothing and subclasses can
     * override it to handle them.
     */
    protected void updateGroupNameInternal(SparseArray<String> groupNameList,
            boolean silentUpdate) {

    }

    /**
     * Merges masks by group value index; each group then recomputes its member list from the
     * stored mask and from the module order and bit positions.
     */
    protected void updateGroupValueInternal(
            SparseArray<byte[]> groupValueList, boolean silentUpdate) {
        LogExt.d(getTag(), "updateGroupValueInternal(., " + silentUpdate + ")");
        for (int i = 0; i < groupValueList.size(); i++) {
            int index = groupValueList.keyAt(i);
            byte[] newValue = groupValueList.valueAt(i);
            byte[] oldValue = mGroupValueList.get(index);
            if (!Utils.isSame(newValue, oldValue)) {
                mGroupValueList.put(index, newValue);
            }
        }
        List<Group> groups = onGroupValueChanged();
        if (!silentUpdate) {
            for (Group group : groups) {
                notifyListener(UpdateType.GROUP_VALUE, group);
            }
        }
    }

    protected List<Group> onGroupValueChanged() {
        List<Group> updatedGroups = new ArrayList<Group>();
        for (Group group : mGroupList) {
            if (group.refreshValue()) {
                updatedGroups.add(group);
            }
        }
        return updatedGroups;
    }

    /**
     * One table serves both modules and groups, because each reads its own timer index; the TIMER
     * events carry the Timer objects rather than their owners.
     */
    protected void updateTimerInternal(SparseArray<byte[]> timerValueList,
            boolean silentUpdate) {
        LogExt.d(getTag(), "updateTimerInternal(., " + silentUpdate + ")");
        for (int i = 0; i < timerValueList.size(); i++) {
            int index = timerValueList.keyAt(i);
            byte[] newValue = timerValueList.valueAt(i);
            byte[] oldValue = mTimerValueList.get(index);
            if (!Utils.isSame(newValue, oldValue)) {
                mTimerValueList.put(index, newValue);
            }
        }
        List<Module> modules = onModuleTimerValueChanged();
        List<Group> groups = onGroupTimerValueChanged();
        if (!silentUpdate) {
            for (Module module : modules) {
                notifyListener(UpdateType.TIMER, module.getTimer());
            }
            for (Group group : groups) {
                notifyListener(UpdateType.TIMER, group.getTimer());
            }
        }
    }

    protected List<Module> onModuleTimerValueChanged() {
        List<Module> updatedModules = new ArrayList<Module>();
        for (Module module : mModuleList) {
            if (module.refreshTimerValue()) {
                updatedModules.add(module);
            }
        }
        return updatedModules;
    }

    protected List<Group> onGroupTimerValueChanged() {
        List<Group> updatedGroups = new ArrayList<Group>();
        for (Group group : mGroupList) {
            if (group.refreshTimerValue()) {
                updatedGroups.add(group);
            }
        }
        return updatedGroups;
    }

    /**
     * Only sets the preset's bit and never clears it. Index 10 gives byte 10 / 8 = 1 and mask 1 <<
     * 2 = 0x04. It needs mPresetSetupStates, which the preset configuration read in the connect
     * chain loads, and if the bit is already set nothing happens.
     */
    private void updatePresetSetupStateInternal(int index,
            boolean silentUpdate) {
        LogExt.d(getTag(), "updatePresetSetupStateInternal(" + index + ", " + silentUpdate + ")");
        byte[] array = mPresetSetupStates;
        byte value = mPresetSetupStates[index / 8];
        byte newValue = (byte) (1 << (index % 8));
        if ((value & newValue) == 0) {
            array[index / 8] = (byte) (value | newValue);
            List<Preset> presets = onPresetSetupStateChanged();
            if (!silentUpdate) {
                // The event is sent only if some preset's refresh actually changed its setup
                // state.
                if (presets.size() > 0) {
                    notifyListener(UpdateType.PRESET_CONFIGURATION, null);
                }
            }
        }
    }

    private List<Preset> onPresetSetupStateChanged() {
        List<Preset> updatedPresets = new ArrayList<Preset>();
        for (Preset preset : mPresetList) {
            if (preset.refreshSetupState()) {
                updatedPresets.add(preset);
            }
        }
        return updatedPresets;
    }

    /**
     * Storing a new in-use index makes each preset compare its own index with it; a single
     * PRESET_CONFIGURATION event covers the whole change.
     */
    private void updatePresetInUseInternal(int index, boolean silentUpdate) {
        LogExt.d(getTag(), "updatePresetInUseInternal(" + index + ", " + silentUpdate + ")");
        if (mPresetInUse != index) {
            mPresetInUse = index;
            List<Preset> presets = onPresetInUseChanged();
            if (!silentUpdate) {
                if (presets.size() > 0) {
                    notifyListener(UpdateType.PRESET_CONFIGURATION, null);
                }
            }
        }
    }

    private List<Preset> onPresetInUseChanged() {
        List<Preset> updatedPresets = new ArrayList<Preset>();
        for (Preset preset : mPresetList) {
            if (preset.refreshUseState()) {
                updatedPresets.add(preset);
            }
        }
        return updatedPresets;
    }

    /**
     * Sorts modules by channel value index, and modules sharing a byte by bit offset. Two modules
     * with the same index that are not both BitValue, or two bit modules with the same offset,
     * throw, so subclass definitions must not overlap in the channel array. Every module must
     * extend AbstractModule because of the casts.
     */
    protected void orderModuleList() {
        // 冒泡排序
        for (int i = mModuleList.size() - 1; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                AbstractModule current = (AbstractModule) mModuleList.get(j);
                AbstractModule next = (AbstractModule) mModuleList.get(j + 1);
                if (current.getIndexOfValue() > next.getIndexOfValue()) {
                    mModuleList.set(j, next);
                    mModuleList.set(j + 1, current);
                } else if (current.getIndexOfValue() == next
                        .getIndexOfValue()) {
                    if (current instanceof BitValue && next instanceof BitValue) {
                        int currentOffset = ((BitValue) current)
                                .getOffsetOfValue();
                        int nextOffset = ((BitValue) next).getOffsetOfValue();
                        if (currentOffset > nextOffset) {
                            mModuleList.set(j, next);
                            mModuleList.set(j + 1, current);
                        } else if (currentOffset == nextOffset) {
                            throw new RuntimeException("why " + current
                                    + " and " + next
                                    + " have same offset of value "
                                    + currentOffset);
                        }
                    } else {
                        throw new RuntimeException("why " + current + " and "
                                + next + " have same index of value "
                                + current.getIndexOfValue());
                    }
                }
            }
        }
    }

    /**
     * Assigns each sorted module its first bit in a group mask. Trace: relays A and B at offsets 0
     * and 1 get bits 0 and 1, an SCR after them gets 8, a cold-warm LED after it gets 9, and a
     * relay after that gets end 9 + 2 - 1 = 10, rounded to 16. It relies on orderModuleList having
     * run first.
     */
    protected void calculateGroupMaskStartPositionOfModules() {
        if (mModuleList.size() == 0) {
            return;
        }
        int currentPosition = 0;
        ((AbstractModule) mModuleList.get(0)).setGroupMaskPosition(currentPosition);
        for (int i = 1; i < mModuleList.size(); i++) {
            AbstractModule previous = (AbstractModule) mModuleList.get(i - 1);
            AbstractModule current = (AbstractModule) mModuleList.get(i);
            if (previous instanceof BitValue) {
                if (current instanceof BitValue) {
                    currentPosition++;
                } else {
                    // The jump goes to the start of the next byte even when the previous bit is
                    // itself at a byte start, so a non-bit module after bit 8 starts at 16.
                    currentPosition = (currentPosition / 8 + 1) * 8;
                }
            } else {
                int bitLengthOfPreviousModule = getMaskLengthOfModule(previous);
                if (current instanceof BitValue) {
                    int endPosition = currentPosition + bitLengthOfPreviousModule
                            - 1;
                    currentPosition = (endPosition / 8 + 1) * 8;// 一定从下一个字节的开头开始
                } else {
                    currentPosition += bitLengthOfPreviousModule;// 除BitValue外始终连续
                }
            }
            current.setGroupMaskPosition(currentPosition);
        }
    }

    /**
     * Returns 1, 2 or 4 bits according to the width marker, or -1 when the module has none of
     * them.
     */
    private int getMaskLengthOfModule(Module module) {
        int maskLength = -1;
        if (module instanceof BitValue || module instanceof OneByteValue) {
            maskLength = 1;
        } else if (module instanceof TwoBytesValue) {
            maskLength = 2;
        } else if (module instanceof FourBytesValue) {
            maskLength = 4;
        }
        return maskLength;
    }

    /**
     * Carries a freshly built Timer to MSG_CHANGE_TIMER; the task reads its index and bytes from
     * it.
     */
    public static class TimerChange {

        public final Timer mTimer;

        public TimerChange(Timer timer) {
            mTimer = timer;
        }
    }

    /**
     * mIndex is the object's identity, mIndexOfValue keys its value table or channel slice, and
     * mIndexOfName keys its name table, where a negative value turns off name refresh.
     */
    private abstract class AbstractDeviceObject implements DeviceObject {

        protected String mName;

        protected int mIndex;

        protected int mIndexOfValue;

        protected int mIndexOfName;

        public AbstractDeviceObject(int index, int indexOfValue, int indexOfName) {
            mIndex = index;
            mIndexOfValue = indexOfValue;
            mIndexOfName = indexOfName;
        }

        @Override
        public int getIndex() {
            return mIndex;
        }

        @Override
        public String getName() {
            return mName;
        }

        public int getIndexOfValue() {
            return mIndexOfValue;
        }

        public int getIndexOfName() {
            return mIndexOfName;
        }
    }

    /**
     * The base method only logs; subclasses override it to use sensor readings, which come from
     * the connect chain's sensor read and from notifications.
     */
    protected void updateSensorValueInternal(SensorCharacteristic sensor,
            boolean silentUpdate) {
        LogExt.d(getTag(), "updateSensorValueInternal(., " + silentUpdate + ")");
    }

    /**
     * The new mode is stored without any listener event; callers read it with getWorkMode.
     */
    private void updateWorkModeInternal(int workMode, boolean silentUpdate) {
        LogExt.d(getTag(), "updateWorkModeInternal(" + workMode + ", " + silentUpdate + ")");
        if (mWorkMode != workMode) {
            mWorkMode = workMode;
        }
    }

    /**
     * Called at the start of every connection attempt. With mChannelValues null, channel updates
     * are ignored until the basic information read reallocates the array, and the object lists are
     * rebuilt by beforeFirePredefinedTasksOver.
     */
    protected void cleanEveryThing() {
        mChannelValues = null;
        mChannelNameList.clear();
        mGroupValueList.clear();
        mTimerValueList.clear();
        mModuleList.clear();
        mGroupList.clear();
        mPresetList.clear();
        mWorkMode = MODE_NORMAL;
    }

    /**
     * Collects matches first and removes them afterwards, because removing from mModuleList while
     * iterating it with for-each would throw ConcurrentModificationException.
     */
    protected void remove485Modules() {
        List<Module> removedModules = new ArrayList<Module>();
        for (Module module : mModuleList) {
            if (module instanceof Abstract485Module) {
                removedModules.add(module);
            }
        }
        for (Module module : removedModules) {
            mModuleList.remove(module);
        }
        removedModules.clear();
    }

    /**
     * Added modules are refreshed, then the whole list is re-sorted and every group mask position
     * is recomputed. refreshValue reads mChannelValues, so this must run after the channel array
     * exists.
     */
    protected void addModules(List<Module> moduleList) {
        mModuleList.addAll(moduleList);
        for (Module module : moduleList) {
            module.refreshAll();
        }
        orderModuleList();
        calculateGroupMaskStartPositionOfModules();
    }

    /**
     * Base of all modules: adds a timer slot and a group mask position to the shared object
     * fields, and sends renames through the device handler.
     */
    public abstract class AbstractModule extends AbstractDeviceObject implements
            Module {

        /**
         * First bit of this module in every group mask, assigned by
         * calculateGroupMaskStartPositionOfModules and read by containsModule and
         * GroupChange.getData.
         */
        private int mGroupMaskStartPosition;

        protected Timer mTimer;

        /**
         * A negative value means the module has no timer, so refreshTimerValue returns false and
         * getTimer stays null.
         */
        protected int mIndexOfTimer;

        public AbstractModule(int index, int indexOfValue, int indexOfName,
                int indexOfTimerValue) {
            super(index, indexOfValue, indexOfName);
            mIndexOfTimer = indexOfTimerValue;
        }

        @Override
        public boolean refreshName() {
            if (mIndexOfName < 0) {
                return false;
            }
            String newName = mChannelNameList.get(mIndexOfName);
            if (!TextUtils.equals(mName, newName)) {
                mName = newName;
                return true;
            } else {
                return false;
            }
        }

        /**
         * The first successful parse binds the new timer to this device, which may start its
         * countdown, and keeps it. Later parses are copied into that same instance, so listeners
         * holding the timer see the change.
         */
        @Override
        public boolean refreshTimerValue() {
            if (mIndexOfTimer < 0) {
                return false;
            }
            if (mTimerParser == null) {
                return false;
            }
            Timer timer = mTimerParser.parse(mIndexOfTimer,
                    mTimerValueList.get(mIndexOfTimer));
            if (mTimer == null) {
                timer.initDevice(AbstractPowerControlDevice.this);
                mTimer = timer;
                return true;
            } else {
                return mTimer.refresh(timer);
            }
        }

        @Override
        public boolean refreshAll() {
            // 每个刷新操作都必须执行，不能被短路
            boolean valueUpdated = refreshValue();
            // All three refreshes are called before the results are combined, so a changed value
            // cannot skip the name or timer update.
            boolean nameUpdated = refreshName();
            nameUpdated = nameUpdated || valueUpdated;
            boolean timerValueUpdated = refreshTimerValue();
            return timerValueUpdated || nameUpdated;
        }

        void setGroupMaskPosition(int groupMaskPosition) {
            mGroupMaskStartPosition = groupMaskPosition;
        }

        public int getGroupMaskStartPosition() {
            return mGroupMaskStartPosition;
        }

        @Override
        public void rename(String name) {
            changeName(new NameChange(this, name));
        }

        public class NameChange {

            public final Module mModule;

            public final String mName;

            public NameChange(Module module, String name) {
                mModule = module;
                mName = name;
            }
        }

        /**
         * MSG_CHANGE_MODULE_NAME is one code for every module, so removing queued messages means
         * that if two renames are made before the handler runs, only the later one is sent, even
         * when they target different modules.
         */
        private void changeName(NameChange nameChange) {
            LogExt.d(getTag(), "changeName(" + nameChange.mModule.getIndex() + ")");
            mHandler.removeMessages(MSG_CHANGE_MODULE_NAME);
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", nameChange);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_MODULE_NAME,
                    attachments));
        }

        @Override
        public Timer getTimer() {
            return mTimer;
        }
    }

    /**
     * Groups the LED module kinds so that remove485Modules can strip them together; SCR and relay
     * modules derive from AbstractModule directly and are kept.
     */
    public abstract class Abstract485Module extends AbstractModule {

        public Abstract485Module(int index, int indexOfValue, int indexOfName,
                int indexOfTimerValue) {
            super(index, indexOfValue, indexOfName, indexOfTimerValue);
        }
    }

    /**
     * Timer in a 4-byte form. The time is 14 bits: byte 0 is the low byte and the low 6 bits of
     * byte 1 are the high part. Bit 7 of byte 1 marks a channel value timer; otherwise the top two
     * bits of byte 2 choose channel preset, group value or group preset.
     */
    public static class TimerType1 extends AbstractTimer {

        private static final String TAG = "TimerType1";

        public static enum DataType {
            CHANNEL_VALUE, CHANNEL_PRESET, GROUP_VALUE, GROUP_PRESET
        }

        /**
         * Decremented on the timer thread and overwritten by refresh from the thread that applies
         * device results, hence volatile.
         */
        public volatile int mTime;

        public DataType mDataType;

        public int mValueIndex;

        public int mValue;

        private TimerTask mTimerTask;

        public TimerType1(int index, int time, DataType dataType,
                int valueIndex, int value) {
            super(index);
            mTime = time;
            mDataType = dataType;
            mValueIndex = valueIndex;
            mValue = value;
            LogExt.d(TAG, "new TimerType1(" + index + ", "
                    + mTime + ", " + mDataType + ", " + mValueIndex + ", "
                    + mValue + ")");
        }

        /**
         * Only a timer bound to a device can count down, and only one with time left starts doing
         * so.
         */
        @Override
        public void initDevice(AbstractPowerControlDevice device) {
            super.initDevice(device);
            if (mTime > 0) {
                startTimerSimulation();
            }
        }

        /**
         * Any earlier task is cancelled first, so one timer never has two tasks decrementing it.
         * The new task runs once per second after a one-second delay.
         */
        private void startTimerSimulation() {
            if (mTimerTask != null) {
                mDevice.cancelTimerTask(mTimerTask);
            }
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    // Each tick above 1 decrements and notifies, and every time the count reaches
                    // a multiple of 60 it asks the device for the real value; for example 121
                    // becomes 120 and triggers a query. At 1 it stops counting and queries,
                    // waiting for refresh to bring the device's value, and at 0 the task cancels
                    // itself.
                    if (mTime > 1) {
                        mTime--;
                        if (mTime % 60 == 0) {
                            mDevice.queryTimer(mTimerIndex);
                        }
                        mDevice.notifyListener(UpdateType.TIMER, TimerType1.this);
                    } else if (mTime == 1) {
                        mDevice.notifyListener(UpdateType.TIMER, TimerType1.this);
                        mDevice.queryTimer(mTimerIndex);
                    } else {
                        mDevice.cancelTimerTask(this);
                        mTimerTask = null;
                    }
                }
            };
            mDevice.startTimerTask(mTimerTask);
        }

        /**
         * Inverse of TimerType1Parser.parse. Time 300 (0x012C) gives byte 0 = 0x2C and byte 1 =
         * 0x01; CHANNEL_VALUE then sets bit 7 of byte 1, giving 0x81. Value and index go in bytes
         * 2 and 3. The other types put the type in the top two bits of byte 2 with a 5-bit index
         * or value below it.
         */
        @Override
        public byte[] getBytes() {
            byte[] data = new byte[4];
            // The cast keeps only the low 8 bits of the time; the next line takes bits 8 to 13.
            data[0] = (byte) (mTime);
            data[1] = (byte) ((mTime >> 8) & 0x3f);
            switch (mDataType) {
                case CHANNEL_VALUE:
                    data[1] |= (byte) 0x80;
                    data[2] = (byte) (mValue);
                    data[3] = (byte) (mValueIndex);
                    break;
                case CHANNEL_PRESET:
                    data[2] = (byte) (mValue & 0x1f);
                    data[3] = (byte) (mValueIndex);
                    break;
                case GROUP_VALUE:
                    data[2] |= (byte) 0x40;
                    data[2] |= (byte) (mValueIndex & 0x1f);
                    data[3] = (byte) (mValue);
                    break;
                case GROUP_PRESET:
                    data[2] |= (byte) 0x80;
                    data[2] |= (byte) (mValueIndex & 0x1f);
                    data[3] = (byte) (mValue);
                    break;
            }
            return data;
        }

        /**
         * Copies a newly parsed timer into this bound one and reports whether anything differed. A
         * new non-zero time restarts the countdown from that value, and a time of 0 stops it.
         */
        @Override
        public boolean refresh(Timer timer) {
            if (!(timer instanceof TimerType1)) {
                return false;
            }
            TimerType1 timer2 = (TimerType1) timer;
            if (mTimerIndex == timer2.mTimerIndex
                    && mTime == timer2.mTime
                    && mDataType == timer2.mDataType
                    && mValueIndex == timer2.mValueIndex
                    && mValue == timer2.mValue) {
                return false;
            } else {
                if (mTime != timer2.mTime) {
                    mTime = timer2.mTime;
                    if (mTime > 0) {
                        startTimerSimulation();
                    } else {
                        if (mTimerTask != null) {
                            mDevice.cancelTimerTask(mTimerTask);
                        }
                    }
                }
                mDataType = timer2.mDataType;
                mValueIndex = timer2.mValueIndex;
                mValue = timer2.mValue;
                return true;
            }
        }

        /**
         * Builds an unbound copy with the requested time and value, keeping this timer's index,
         * type and value index, and sends it to the device. This instance changes only when the
         * device's reply comes back through refresh, and it needs initDevice to have set mDevice.
         */
        @Override
        public void changeTimer(int time, int value) {
            mDevice.changeTimer(new TimerChange(new TimerType1(
                    mTimerIndex, time, mDataType, mValueIndex, value)));
        }
    }

    /**
     * A queued timer change is replaced by a newer one, so only the latest request made before the
     * handler runs is sent.
     */
    private void changeTimer(TimerChange timerChange) {
        LogExt.d(getTag(), "changeTimer(" + timerChange.mTimer.getIndex() + ")");
        mHandler.removeMessages(MSG_CHANGE_TIMER);
        Attachments attachments = new Attachments();
        attachments.put("attachments.key.object", timerChange);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_TIMER,
                attachments));
    }

    /**
     * Synchronizes on the timer object so scheduling and cancelling from different threads do not
     * interleave; every task is scheduled with a one-second first delay and a one-second period.
     */
    private void startTimerTask(TimerTask timerTask) {
        if (mTimerSimulator == null) {
            return;
        }
        synchronized (mTimerSimulator) {
            mTimerSimulator.schedule(timerTask, 1000, 1000);
        }
    }

    private void cancelTimerTask(TimerTask timerTask) {
        if (mTimerSimulator == null) {
            return;
        }
        synchronized (mTimerSimulator) {
            timerTask.cancel();
        }
    }

    /**
     * MSG_QUERY_TIMER is shared by all timers, so if two timers ask before the handler runs, only
     * the later index is queried.
     */
    public void queryTimer(int index) {
        LogExt.d(getTag(), "queryTimer(" + index + ")");
        mHandler.removeMessages(MSG_QUERY_TIMER);
        Attachments attachments = new Attachments();
        attachments.put("attachments.key.object", index);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_QUERY_TIMER,
                attachments));
    }

    /**
     * Holds the fixed slot index and the device reference that initDevice sets; mDevice is null
     * until then.
     */
    public static abstract class AbstractTimer implements Timer {

        protected AbstractPowerControlDevice mDevice = null;

        protected final int mTimerIndex;

        public AbstractTimer(int index) {
            mTimerIndex = index;
        }

        @Override
        public void initDevice(AbstractPowerControlDevice device) {
            mDevice = device;
        }

        @Override
        public int getIndex() {
            return mTimerIndex;
        }

    }

    /**
     * Decodes the 4-byte layout that TimerType1.getBytes writes. For example {0x2C, 0x81, 0x32,
     * 0x03} gives time 0x2C | (0x01 << 8) = 300, type CHANNEL_VALUE, value index 3 and value 0x32.
     * If bit 7 of byte 1 is clear and both top bits of byte 2 are set, no case matches and the
     * defaults remain: CHANNEL_VALUE with index and value -1.
     */
    public static class TimerType1Parser implements TimerParser {

        @Override
        public Timer parse(int index, byte[] data) {
            int time = Utils.toInt(data[0]) | ((data[1] & 0x3f) << 8);
            TimerType1.DataType dataType = TimerType1.DataType.CHANNEL_VALUE;
            int valueIndex = -1;
            int value = -1;
            if ((data[1] & 0x80) > 0) {
                dataType = TimerType1.DataType.CHANNEL_VALUE;
                valueIndex = Utils.toInt(data[3]);
                value = Utils.toInt(data[2]);
            } else {
                int dataTypeBits = data[2] & 0xc0;
                switch (dataTypeBits) {
                    case 0:
                        dataType = TimerType1.DataType.CHANNEL_PRESET;
                        valueIndex = Utils.toInt(data[3]);
                        value = data[2] & 0x1f;
                        break;
                    case 0x40:
                        dataType = TimerType1.DataType.GROUP_VALUE;
                        valueIndex = data[2] & 0x1f;
                        value = Utils.toInt(data[3]);
                        break;
                    case 0x80:
                        dataType = TimerType1.DataType.GROUP_PRESET;
                        valueIndex = data[2] & 0x1f;
                        value = Utils.toInt(data[3]);
                        break;
                }
            }
            return new TimerType1(index, time, dataType, valueIndex, value);
        }
    }

    /**
     * Reads one brightness byte from its channel slot and, unlike AbstractScr, does not cap it.
     */
    public abstract class AbstractWhiteLed extends Abstract485Module implements
            OneByteValue {

        private int mValue;

        public AbstractWhiteLed(int index, int indexOfValue, int indexOfName,
                int indexOfTimerValue) {
            super(index, indexOfValue, indexOfName, indexOfTimerValue);
        }

        @Override
        public boolean refreshValue() {
            int newValue = Utils.toInt(mChannelValues[mIndexOfValue]);
            if (newValue != mValue) {
                mValue = newValue;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean isOn() {
            return mValue > 0;
        }

        public int getValue() {
            return mValue;
        }

        public class Change {

            public final AbstractScr mModule;

            public final int mValue;

            public Change(AbstractScr module, int value) {
                mModule = module;
                mValue = value;
            }

            public int getStartIndex() {
                return mModule.mIndexOfValue;
            }

            public byte[] getData() {
                return new byte[] {
                    (byte) mValue
                };
            }
        }

    }

    /**
     * A one-byte dimmer; values read from the device are capped at 100, so getValue stays within 0
     * to 100 whatever byte the device sends.
     */
    public abstract class AbstractScr extends AbstractModule implements
            OneByteValue {

        private int mValue;

        public AbstractScr(int index, int indexOfValue, int indexOfName,
                int indexOfTimerValue) {
            super(index, indexOfValue, indexOfName, indexOfTimerValue);
        }

        @Override
        public boolean refreshValue() {
            // 取值限制为不超过100
            int newValue = Math.min(100, Utils.toInt(mChannelValues[mIndexOfValue]));
            if (newValue != mValue) {
                mValue = newValue;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean refreshTimerValue() {
            if (mIndexOfTimer < 0) {
                return false;
            }
            if (mTimerParser == null) {
                return false;
            }
            Timer timer = mTimerParser.parse(mIndexOfTimer,
                    mTimerValueList.get(mIndexOfTimer));
            if (mTimer == null) {
                timer.initDevice(AbstractPowerControlDevice.this);
                mTimer = timer;
                return true;
            } else {
                return mTimer.refresh(timer);
            }
        }

        @Override
        public boolean isOn() {
            return mValue > 0;
        }

        /**
         * @return 0到100的取值
         */
        public int getValue() {
            return mValue;
        }

        public void toggle() {
            // Switches to full level 100 when off and to 0 when on; the current state is the
            // cached value, not a fresh read.
            int value = !isOn() ? 100 : 0;
            changeScr(new Change(this, value));
        }

        /**
         * @param value 取值0到100
         */
        public void change(int value) {
            changeScr(new Change(this, value));
        }

        public class Change {

            public final AbstractScr mModule;

            public final int mValue;

            public Change(AbstractScr module, int value) {
                mModule = module;
                mValue = value;
            }

            public int getStartIndex() {
                return mModule.mIndexOfValue;
            }

            public byte[] getData() {
                return new byte[] {
                    (byte) mValue
                };
            }
        }

        /**
         * MSG_CHANGE_SCR is shared by all dimmers, so rapid changes before the handler runs
         * collapse to the last one, even across different modules.
         */
        private void changeScr(Change change) {
            LogExt.d(getTag(), "changeScr(" + change.mModule.getIndex() + ")");
            mHandler.removeMessages(MSG_CHANGE_SCR);
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", change);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_SCR,
                    attachments));
        }
    }

    /**
     * Uses two consecutive channel bytes, cold at mIndexOfValue and warm at the next one, and
     * counts as on if either is above zero.
     */
    public abstract class AbstractColdWarmLed extends Abstract485Module
            implements TwoBytesValue {

        private int mCold;

        private int mWarm;

        public AbstractColdWarmLed(int index, int indexOfValue,
                int indexOfName, int indexOfTimerValue) {
            super(index, indexOfValue, indexOfName, indexOfTimerValue);
        }

        @Override
        public boolean refreshValue() {
            int newCold = Utils.toInt(mChannelValues[mIndexOfValue]);
            int newWarm = Utils.toInt(mChannelValues[mIndexOfValue + 1]);
            if (newCold != mCold || newWarm != mWarm) {
                mCold = newCold;
                mWarm = newWarm;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean isOn() {
            return mCold > 0 || mWarm > 0;
        }

        public int getCold() {
            return mCold;
        }

        public int getWarm() {
            return mWarm;
        }

        /**
         * A request matching the cached pair is not sent at all.
         */
        public void change(int cold, int warm) {
            if (mCold != cold || mWarm != warm) {
                changeColdWarmLed(new Change(this, cold, warm));
            }
        }

        public class Change {

            public final AbstractColdWarmLed mModule;

            public final int mCold;

            public final int mWarm;

            public Change(AbstractColdWarmLed module, int cold, int warm) {
                mModule = module;
                mCold = cold;
                mWarm = warm;
            }

            public int getStartIndex() {
                return mModule.mIndexOfValue;
            }

            public byte[] getData() {
                return new byte[] {
                        (byte) mCold, (byte) mWarm
                };
            }

        }

        /**
         * Unlike the dimmer, earlier queued requests are not removed, so each change is queued as
         * its own message.
         */
        private void changeColdWarmLed(Change coldWarmLedChange) {
            LogExt.d(getTag(), "changeColdWarmLed(" + coldWarmLedChange.mModule.getIndex() + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", coldWarmLedChange);
            mHandler.sendMessage(mHandler.obtainMessage(
                    MSG_CHANGE_COLD_WARM_LED, attachments));
        }
    }

    /**
     * Four channel bytes: mode, then red, green and blue. mBrightestColor is the current colour
     * scaled so its largest component is 255, and mBrightness is the current largest component
     * divided by that, so the brightness buttons can step along one hue. mBrightestColor is null
     * while nothing sets it.
     */
    public abstract class AbstractColorLed extends Abstract485Module implements
            FourBytesValue {

        private int mMode = 0;

        private int mColor = Color.BLACK;

        private Integer mBrightestColor;

        private float mBrightness;

        public AbstractColorLed(int index, int indexOfValue, int indexOfName,
                int indexOfTimerValue) {
            super(index, indexOfValue, indexOfName, indexOfTimerValue);
        }

        @Override
        public boolean refreshValue() {
            int newMode = Utils.toInt(mChannelValues[mIndexOfValue]);
            int newColor = Color.rgb(Utils.toInt(mChannelValues[mIndexOfValue + 1]),
                    Utils.toInt(mChannelValues[mIndexOfValue + 2]),
                    Utils.toInt(mChannelValues[mIndexOfValue + 3]));
            Integer oldBrightestColor = mBrightestColor;
            // The first non-black colour sets the brightest colour and brightness, and going black
            // clears it. Other colour changes leave both untouched here; handleTaskOnDone
            // recomputes them after colour tasks and group on/off.
            if (oldBrightestColor == null && newColor != Color.BLACK) {
                updateBrightestColorAndBrightness(newColor);
            } else if (oldBrightestColor != null && newColor == Color.BLACK) {
                mBrightestColor = null;
            }

            if (newMode != mMode || newColor != mColor) {
                mMode = newMode;
                mColor = newColor;
                return true;
            } else {
                return false;
            }
        }

        /**
         * For rgb(100, 50, 0) the scale factor is 255 / 100 = 2.55, giving a brightest colour of
         * (255, 127, 0) and a brightness of 100 / 255, about 0.39.
         */
        void updateBrightestColorAndBrightness(int newColor) {
            LogExt.d(getTag(), "updateBrightestColorAndBrightness(" + Utils.getColorString(newColor) + ")");
            int newBrightestColor;
            float newBrightness;
            // Black has no hue to scale, so it maps to white at brightness 0.
            if (newColor == Color.rgb(0, 0, 0)) {
                newBrightestColor = Color.rgb(255, 255, 255);
                newBrightness = 0f;
            } else {
                newBrightestColor = calculateBrightestColor(newColor);
                newBrightness = calculateBrightness(newColor, newBrightestColor);
            }
            if (mBrightestColor == null) {
                mBrightestColor = newBrightestColor;
                mBrightness = newBrightness;
            } else {
                // mBrightestColor is unboxed for the comparison, so this compares colour values,
                // not Integer objects.
                if (mBrightestColor != newBrightestColor
                        || mBrightness != newBrightness) {
                    mBrightestColor = newBrightestColor;
                    mBrightness = newBrightness;
                }
            }
            LogExt.d(getTag(), "mBrightestColor=" + Utils.getColorString(mBrightestColor) + ", mBrightness=" + mBrightness);
        }

        /**
         * Only called with a non-black colour, so the largest component is positive. Math.min
         * keeps float rounding from producing a component above 255.
         */
        private int calculateBrightestColor(int newColor) {
            int maxColorValue = 255;
            int red = Color.red(newColor);
            int green = Color.green(newColor);
            int blue = Color.blue(newColor);
            float ratio = maxColorValue * 1.0f / Math.max(Math.max(red, green), blue);
            return Color.rgb(Math.min(maxColorValue, (int) (ratio * red)),
                    Math.min(maxColorValue, (int) (ratio * green)),
                    Math.min(maxColorValue, (int) (ratio * blue)));
        }

        /**
         * The brightest colour's largest component is 255 here, so this is the current largest
         * component over 255.
         */
        private float calculateBrightness(int color, int brightestColor) {
            return Math.max(Math.max(Color.red(color), Color.green(color)),
                    Color.blue(color))
                    * 1.0f
                    / Math.max(
                            Math.max(Color.red(brightestColor),
                                    Color.green(brightestColor)),
                            Color.blue(brightestColor));
        }

        @Override
        public boolean isOn() {
            return Color.red(mColor) > 0 || Color.green(mColor) > 0
                    || Color.blue(mColor) > 0;
        }

        public int getMode() {
            return mMode;
        }

        public int getColor() {
            return mColor;
        }

        /**
         * A request matching the cached mode and colour is not sent. On the handler side, matching
         * queued colour tasks are removed before the new one is added.
         */
        public void change(int mode, int color) {
            if (mMode != mode || mColor != color) {
                changeColorLed(new Change(this, mode, color));
            }
        }

        private void changeColorLed(Change colorLedChange) {
            LogExt.d(getTag(), "changeColorLed(" + colorLedChange.mModule.getIndex() + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", colorLedChange);
            mHandler.sendMessage(mHandler.obtainMessage(
                    MSG_CHANGE_COLOR_LED, attachments));
        }

        /**
         * A brightness step needs a brightest colour to scale; with none, for example while the
         * LED is black, the request is dropped.
         */
        public void increaseBrightness() {
            LogExt.d(getTag(), "increaseBrightness()");
            if (mBrightestColor == null) {
                LogExt.d(getTag(), "brightest color not set, can not adjust brightness");
                return;
            }

            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", new BrightnessChange(this,
                    true));
            mHandler.sendMessage(mHandler.obtainMessage(
                    MSG_CHANGE_COLOR_LED_BRIGHTNESS, attachments));
        }

        public void decreaseBrightness() {
            LogExt.d(getTag(), "decreaseBrightness()");
            if (mBrightestColor == null) {
                LogExt.d(getTag(), "brightest color not set, can not adjust brightness");
                return;
            }

            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", new BrightnessChange(this,
                    false));
            mHandler.sendMessage(mHandler.obtainMessage(
                    MSG_CHANGE_COLOR_LED_BRIGHTNESS, attachments));
        }

        /**
         * Stores the brightness the device confirmed; listeners are notified by the caller's
         * channel update, not here.
         */
        void updateBrightness(float newBrightness) {
            LogExt.d(getTag(), "updateBrightness(" + newBrightness + ")");
            if (mBrightness != newBrightness) {
                mBrightness = newBrightness;
            } else {
                LogExt.d(getTag(), "no change, do nothing");
            }
        }

        public class Change {

            public final AbstractColorLed mModule;

            public final int mMode;

            public final int mColor;

            public Change(AbstractColorLed module, int mode, int color) {
                mModule = module;
                mMode = mode;
                mColor = color;
            }

            public int getStartIndex() {
                return mModule.mIndexOfValue;
            }

            /**
             * Byte order mode, red, green, blue matches the order in which refreshValue reads the
             * four slots.
             */
            public byte[] getData() {
                return new byte[] {
                        (byte) mMode, (byte) Color.red(mColor),
                        (byte) Color.green(mColor), (byte) Color.blue(mColor)
                };
            }
        }

        /**
         * Describes one brightness step; the handler's task derives the target colour from it when
         * it runs, not when it is created.
         */
        public class BrightnessChange {

            public final AbstractColorLed mModule;

            public final boolean mIncreaseBrightness;

            public BrightnessChange(AbstractColorLed module,
                    boolean increaseBrightness) {
                mModule = module;
                mIncreaseBrightness = increaseBrightness;
            }

            /**
             * The step is 0.1. Going up is capped at 1. Going down leaves any value below 0.1
             * unchanged instead of reaching 0, so 0.35 becomes 0.25 but 0.05 stays 0.05.
             */
            public float getNextBrightness() {
                float delta = 0.1f;
                float newBrightness;
                if (mIncreaseBrightness) {
                    newBrightness = Math.min(1f, mModule.mBrightness + delta);
                } else {
                    if (mModule.mBrightness < delta) {
                        newBrightness = mModule.mBrightness;
                    } else {
                        newBrightness = mModule.mBrightness - delta;
                    }
                }
                return newBrightness;
            }

            /**
             * Scales the brightest colour by the next brightness and truncates each component,
             * keeping the current mode. For (255, 127, 0) at 0.5 this gives (127, 63, 0). It
             * returns null when there is no brightest colour.
             */
            public Change getColorChange() {
                if (mModule.mBrightestColor == null) {
                    return null;
                }
                float newBrightness = getNextBrightness();
                int newColor = Color.rgb((int) (Color.red(mModule.mBrightestColor)
                                * newBrightness),
                        (int) (Color.green(mModule.mBrightestColor)
                                * newBrightness),
                        (int) (Color.blue(mModule.mBrightestColor)
                                * newBrightness));
                return new Change(mModule, mModule.getMode(), newColor);
            }
        }
    }

    /**
     * One bit at mOffsetOfValue inside a channel byte shared with other relays; it takes one bit
     * in group masks, next to adjacent relays.
     */
    public abstract class AbstractRelay extends AbstractModule implements
            BitValue {

        private int mOffsetOfValue;

        private boolean mOn;

        public AbstractRelay(int index, int indexOfValue,
                int offsetOfValueInByte, int indexOfName, int indexOfTimerValue) {
            super(index, indexOfValue, indexOfName, indexOfTimerValue);
            mOffsetOfValue = offsetOfValueInByte;
        }

        @Override
        public boolean refreshValue() {
            boolean newOn = (mChannelValues[mIndexOfValue] & (1 << mOffsetOfValue)) != 0;
            if (newOn != mOn) {
                mOn = newOn;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean isOn() {
            return mOn;
        }

        /**
         * Unlike the LED change methods, this always sends, even if the relay is already in the
         * requested state.
         */
        public void setOn(boolean on) {
            changeRelay(new Change(this, on));
        }

        @Override
        public int getOffsetOfValue() {
            return mOffsetOfValue;
        }

        public void toggle() {
            boolean on = !isOn();
            changeRelay(new Change(this, on));
        }

        public class Change {

            public final AbstractRelay mModule;

            public final boolean mOn;

            public Change(AbstractRelay module, boolean on) {
                mModule = module;
                mOn = on;
            }

            public int getStartIndex() {
                return mModule.mIndexOfValue;
            }

            /**
             * The byte is built when the task asks for it, from the current channel array, so the
             * other relays' bits carry their latest values. For example, 0b0101 with offset 1
             * turned on becomes 0b0111.
             */
            public byte[] getData() {
                byte oldValue = mChannelValues[mModule.mIndexOfValue];
                byte newValue = mOn ? (byte) (oldValue | (1 << mModule.mOffsetOfValue))
                        : (byte) (oldValue & ~(1 << mModule.mOffsetOfValue));
                return new byte[] {
                    newValue
                };
            }
        }

        /**
         * Each request is queued as its own message; no earlier relay request is removed.
         */
        private void changeRelay(Change relayChange) {
            LogExt.d(getTag(), "changeRelay(" + relayChange.mModule.getIndex() + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", relayChange);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_RELAY,
                    attachments));
        }

        /**
         * Builds an "off" change without queuing it, for callers that pass changes to a task
         * themselves.
         */
        public Change getOffChange() {
            return new Change(this, false);
        }

    }

    /**
     * A preset's value array, name, setup bit and in-use flag all come from the device-wide
     * tables; its own index selects the setup bit and is compared with mPresetInUse.
     */
    public abstract class AbstractPreset extends AbstractDeviceObject implements Preset {

        private boolean mSetup;

        private boolean mInUse;

        /**
         * Holds the array stored in mPresetValueList itself, as returned by the lookup in
         * refreshValue.
         */
        private byte[] mValue;

        public AbstractPreset(int index, int indexOfValue, int indexOfName) {
            super(index, indexOfValue, indexOfName);
        }

        @Override
        public byte[] getValue() {
            return mValue;
        }

        @Override
        public boolean refreshValue() {
            byte[] newValue = mPresetValueList.get(mIndexOfValue);
            if (!Utils.isSame(mValue, newValue)) {
                mValue = newValue;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean refreshName() {
            if (mIndexOfName < 0) {
                return false;
            }
            String newName = mPresetNameList.get(mIndexOfName);
            if (!TextUtils.equals(mName, newName)) {
                mName = newName;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Uses mIndex, not mIndexOfValue, to find the bit, and needs mPresetSetupStates to be
         * loaded already.
         */
        @Override
        public boolean refreshSetupState() {
            boolean isSet = (mPresetSetupStates[mIndex / 8] & (1 << (mIndex % 8))) != 0;
            if (mSetup != isSet) {
                mSetup = isSet;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean refreshUseState() {
            boolean inUse = mIndex == mPresetInUse;
            if (mInUse != inUse) {
                mInUse = inUse;
                return true;
            } else {
                return false;
            }
        }

        /**
         * All four refreshes run before the results are combined, so no update is skipped once an
         * earlier one reports a change.
         */
        @Override
        public boolean refreshAll() {
            boolean valueUpdated = refreshValue();
            boolean nameUpdated = refreshName();
            nameUpdated = nameUpdated || valueUpdated;
            boolean stateUpdated = refreshSetupState();
            stateUpdated = stateUpdated || nameUpdated;
            boolean configUpdated = refreshUseState();
            return configUpdated || stateUpdated;
        }

        @Override
        public boolean isSetup() {
            return mSetup;
        }

        @Override
        public boolean isOn() {
            return mInUse;
        }

        @Override
        public void rename(String name) {
            changeName(new NameChange(this, name));
        }

        public class NameChange {

            public final Preset mPreset;

            public final String mName;

            public NameChange(Preset preset, String name) {
                mPreset = preset;
                mName = name;
            }
        }

        /**
         * MSG_CHANGE_PRESET_NAME is shared by all presets, so only the last rename made before the
         * handler runs is sent.
         */
        private void changeName(NameChange nameChange) {
            LogExt.d(getTag(), "changeName(" + nameChange.mPreset.getIndex() + ")");
            mHandler.removeMessages(MSG_CHANGE_PRESET_NAME);
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", nameChange);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_PRESET_NAME,
                    attachments));
        }

        /**
         * Uses the cached in-use flag: the preset in use is cancelled, and any other preset is
         * applied.
         */
        @Override
        public void toggle() {
            if (isOn()) {
                cancelPreset();
            } else {
                applyPreset();
            }
        }

        private void applyPreset() {
            LogExt.d(getTag(), "applyPreset(" + mIndex + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", mIndex);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_APPLY_PRESET,
                    attachments));
        }

        /**
         * Takes no index; the cancel task acts on whichever preset the device has in use.
         */
        public void cancelPreset() {
            LogExt.d(getTag(), "cancelPreset()");
            mHandler.sendEmptyMessage(MSG_CANCEL_PRESET);
        }

        /**
         * When the save task completes, handleTaskOnDone sets this preset's setup bit and stores
         * the value the device returns.
         */
        @Override
        public void save() {
            LogExt.d(getTag(), "AbstractPreset.save(" + mIndex + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", mIndex);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_SAVE_PRESET_VALUE,
                    attachments));
        }

        /**
         * The handler turns this into a SetPresetValuesTask writing mChannelNumber bytes of 0xff
         * as this preset's value.
         */
        @Override
        public void clear() {
            LogExt.d(getTag(), "AbstractPreset.clear(" + mIndex + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", mIndex);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CLEAR_PRESET_VALUE,
                    attachments));
        }

    }

    /**
     * Membership is derived: refreshValue tests each module's bits in the stored mask. Changes to
     * it go to the device as a new mask and take effect locally only when the mask comes back.
     */
    public abstract class AbstractGroup extends AbstractDeviceObject implements
            Group {

        protected List<Module> mMemberList = new ArrayList<Module>();

        protected Timer mTimer;

        protected int mIndexOfTimer;

        public AbstractGroup(int index, int indexOfValue, int indexOfName,
                int indexOfTimerValue) {
            super(index, indexOfValue, indexOfName);
            mIndexOfTimer = indexOfTimerValue;
        }

        /**
         * Rebuilds the member list in mModuleList order and replaces it only if the set of members
         * differs, so a refresh that only reorders reports no change.
         */
        @Override
        public boolean refreshValue() {
            LogExt.d(getTag(), "AbstractGroup.refreshValue()");
            LogExt.d(getTag(), "mIndexOfValue=" + mIndexOfValue);
            byte[] newMask = mGroupValueList.get(mIndexOfValue);
            List<Module> newMemberList = new ArrayList<Module>();
            for (int i = 0; i < mModuleList.size(); i++) {
                AbstractModule module = (AbstractModule) mModuleList.get(i);
                if (containsModule(newMask, module)) {
                    newMemberList.add(module);
                }
            }
            boolean hasChange = false;
            if (newMemberList.size() != mMemberList.size()) {
                hasChange = true;
            } else {
                for (Module member : newMemberList) {
                    if (!mMemberList.contains(member)) {
                        hasChange = true;
                        break;
                    }
                }
            }
            if (hasChange) {
                mMemberList.clear();
                mMemberList.addAll(newMemberList);
            }
            return hasChange;
        }

        /**
         * A module is a member only if all of its bits are set. A cold-warm LED at position 9
         * needs bits 9 and 10, that is mask 0x06 in byte 1.
         */
        private boolean containsModule(byte[] groupMask, AbstractModule module) {
            int startPosition = module.getGroupMaskStartPosition();
            int bitLengthOfModule = getMaskLengthOfModule(module);
            boolean contains = true;
            for (int i = startPosition; i < startPosition + bitLengthOfModule; i++) {
                if ((groupMask[i / 8] & (1 << (i % 8))) == 0) {
                    contains = false;
                    break;
                }
            }
            return contains;
        }

        /**
         * Same binding rule as the module timer: the first parse binds and keeps the timer, and
         * later parses refresh it in place.
         */
        @Override
        public boolean refreshTimerValue() {
            if (mIndexOfTimer < 0) {
                return false;
            }
            if (mTimerParser == null) {
                return false;
            }
            Timer timer = mTimerParser.parse(mIndexOfTimer,
                    mTimerValueList.get(mIndexOfTimer));
            if (mTimer == null) {
                timer.initDevice(AbstractPowerControlDevice.this);
                mTimer = timer;
                return true;
            } else {
                return mTimer.refresh(timer);
            }
        }

        @Override
        public boolean refreshAll() {
            // Both refreshes are called before combining, so a membership change does not skip the
            // timer update.
            boolean valueUpdated = refreshValue();
            boolean timerValueUpdated = refreshTimerValue();
            return timerValueUpdated || valueUpdated;
        }

        /**
         * On if any member is on, so an empty group is off.
         */
        @Override
        public boolean isOn() {
            boolean on = false;
            for (Module member : mMemberList) {
                if (member.isOn()) {
                    on = true;
                    break;
                }
            }
            return on;
        }

        @Override
        public boolean isConfigured() {
            return mMemberList.size() > 0;
        }

        @Override
        public void change(List<Module> moduleList, Preset mappingPreset,
                Module replacedModule) {
            changeGroup(new GroupChange(this, moduleList, mappingPreset,
                    replacedModule));
        }

        public GroupChange getChange(List<Module> moduleList,
                Preset mappingPreset, Module replacedModule) {
            return new GroupChange(this, moduleList, mappingPreset,
                    replacedModule);
        }

        /**
         * change(int) and changeChannelValue send different messages and so create different
         * tasks: ChangeGroupValueTask and ChangeGroupChannelValueTask.
         */
        @Override
        public void change(int onChannelValue) {
            changeGroup(new ValueChange(this, onChannelValue));
        }

        protected void changeChannelValue(int onChannelValue) {
            changeGroup(new ChannelValueChange(this, onChannelValue));
        }

        /**
         * The direction comes from the cached member states: if any member is on, the request
         * turns the group off.
         */
        @Override
        public void toggle(Preset mappingPreset) {
            changeGroup(new OnOffChange(this, !isOn(), mappingPreset));
        }

        @Override
        public void apply(Preset mappingPreset) {
            changeGroup(new OnOffChange(this, true, mappingPreset));
        }

        /**
         * A requested membership. The optional preset and replaced module are passed through to
         * SaveGroupValueTask through the public fields.
         */
        public class GroupChange {

            public final Group mGroup;

            public final List<Module> mMemberList;

            public final Preset mMappingPreset;

            public final Module mReplacedModule;

            public GroupChange(Group group, List<Module> moduleList) {
                this(group, moduleList, null);
            }

            public GroupChange(Group group, List<Module> moduleList,
                    Preset mappingPreset) {
                this(group, moduleList, mappingPreset, null);
            }

            public GroupChange(Group group, List<Module> moduleList,
                    Preset mappingPreset, Module replacedModule) {
                mGroup = group;
                mMemberList = moduleList;
                mMappingPreset = mappingPreset;
                mReplacedModule = replacedModule;
            }

            public int getIndex() {
                return mGroup.getIndex();
            }

            /**
             * Builds a fresh mask the length of the enclosing group's stored mask, starting from
             * zeros so that modules left out of the list are removed. A relay at bit 0 and a
             * dimmer at bit 8 give {0x01, 0x01}. A mask for that group must already be stored.
             */
            public byte[] getData() {
                byte[] data = mGroupValueList.get(mIndexOfValue);
                byte[] newMask = new byte[data.length];
                for (int i = 0; i < mMemberList.size(); i++) {
                    AbstractModule module = (AbstractModule) mMemberList.get(i);
                    int bitLength = getMaskLengthOfModule(module);
                    for (int j = 0; j < bitLength; j++) {
                        int position = module.getGroupMaskStartPosition() + j;
                        newMask[position / 8] |= (1 << (position % 8));
                    }
                }
                return newMask;
            }

            public OnOffChange getOnOffChange(boolean on) {
                return new OnOffChange(mGroup, on, mMappingPreset);
            }
        }

        public class ValueChange {

            public final Group mGroup;

            public final int mValue;

            public ValueChange(Group group, int value) {
                mGroup = group;
                mValue = value;
            }
        }

        public class OnOffChange {

            public final Group mGroup;

            public final boolean mOn;

            public final Preset mPreset;

            public OnOffChange(Group group, boolean on, Preset preset) {
                mGroup = group;
                mOn = on;
                mPreset = preset;
            }
        }

        public class ChannelValueChange {

            public final Group mGroup;

            public final int mValue;

            public ChannelValueChange(Group group, int value) {
                mGroup = group;
                mValue = value;
            }
        }

        /**
         * Groups cannot be renamed through this class.
         */
        @Override
        public void rename(String name) {
        }

        /**
         * None of the four changeGroup overloads removes earlier queued requests, so every group
         * request is sent in order.
         */
        private void changeGroup(GroupChange groupChange) {
            LogExt.d(getTag(), "changeGroup(" + groupChange.mGroup.getIndex() + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", groupChange);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_GROUP,
                    attachments));
        }

        private void changeGroup(OnOffChange onOffChange) {
            LogExt.d(getTag(), "changeGroup(" + onOffChange.mGroup.getIndex() + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", onOffChange);
            mHandler.sendMessage(mHandler
                    .obtainMessage(MSG_CHANGE_GROUP_ON_OFF, attachments));
        }

        private void changeGroup(ValueChange valueChange) {
            LogExt.d(getTag(), "changeGroup(" + valueChange.mGroup.getIndex() + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", valueChange);
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_GROUP_VALUE,
                    attachments));
        }

        private void changeGroup(ChannelValueChange valueChange) {
            LogExt.d(getTag(), "changeGroup(" + valueChange.mGroup.getIndex() + ")");
            Attachments attachments = new Attachments();
            attachments.put("attachments.key.object", valueChange);
            mHandler.sendMessage(mHandler.obtainMessage(
                    MSG_CHANGE_GROUP_CHANNEL_VALUE, attachments));
        }

        @Override
        public void change(List<Module> moduleList) {
            change(moduleList, null, null);
        }

        @Override
        public boolean contains(Module module) {
            return mMemberList.contains(module);
        }

        @Override
        public List<Module> getMemberList() {
            List<Module> memberList = new ArrayList<Module>();
            memberList.addAll(mMemberList);
            return memberList;
        }

        @Override
        public Timer getTimer() {
            return mTimer;
        }

        /**
         * An empty member list gives an all-zero mask, which removes every module from the group.
         */
        public GroupChange getResetChange() {
            return new GroupChange(this, new ArrayList<Module>());
        }

        public GroupChange newChange(List<Module> moduleList) {
            return new GroupChange(this, moduleList);
        }

    }

    /**
     * A group with no value or name index. Its members are set locally by change(List) instead of
     * being read from a stored mask, and refreshAll only refreshes its timer.
     */
    public abstract class AbstractSpecialGroup extends AbstractGroup {

        public AbstractSpecialGroup(int index, int indexOfTimerValue) {
            super(index, -1, -1, indexOfTimerValue);
        }

        @Override
        public int getIndex() {
            return super.getIndex();
        }

        @Override
        public String getName() {
            return super.getName();
        }

        @Override
        public void rename(String name) {
            super.rename(name);
        }

        @Override
        public boolean isOn() {
            return super.isOn();
        }

        @Override
        public boolean refreshValue() {
            // 特殊组的成员不根据组值刷新，由 change(List) 直接设置
            return false;
        }

        @Override
        public boolean refreshAll() {
            return refreshTimerValue();
        }

        @Override
        public void toggle(Preset mappingPreset) {
            super.toggle(mappingPreset);
        }

        @Override
        public boolean isConfigured() {
            return super.isConfigured();
        }

        @Override
        public void change(List<Module> moduleList, Preset mappingPreset,
                Module replacedModule) {
            super.change(moduleList, mappingPreset, replacedModule);
        }

        /**
         * Replaces the members locally without any device request or listener event.
         */
        @Override
        public void change(List<Module> moduleList) {
            mMemberList.clear();
            mMemberList.addAll(moduleList);
        }

        @Override
        public List<Module> getMemberList() {
            return super.getMemberList();
        }

        @Override
        public void change(int onChannelValue) {
            super.change(onChannelValue);
        }

        @Override
        public boolean contains(Module module) {
            return super.contains(module);
        }

    }

    public int getChannelNumber() {
        return mChannelNumber;
    }

    /**
     * Sends several group changes as one task. A queued batch is replaced by a newer one, and the
     * list goes in msg.obj directly, not wrapped in Attachments.
     */
    public void setGroups(List<AbstractGroup.GroupChange> groupChanges) {
        LogExt.d(getTag(), "setGroups(.)");
        mHandler.removeMessages(MSG_SET_GROUPS);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SET_GROUPS, groupChanges));
    }

    /**
     * Returns the live array, not a copy, so callers must not modify it; it is null before the
     * basic information read.
     */
    public byte[] getChannelValue() {
        return mChannelValues;
    }

    /**
     * Called once per connection, after all reads, to build the objects that read the tables.
     */
    protected abstract List<Module> getDefinedModuleList();

    protected abstract List<Group> getDefinedGroupList();

    protected abstract List<Preset> getDefinedPresetList();

    /**
     * Each entry maps a task class to the one run after it, and LinkedHashMap keeps insertion
     * order. Basic information must come before the channel read because it sets mChannelNumber
     * and allocates the array, and every table is loaded before objects are built at the end of
     * the chain.
     */
    protected LinkedHashMap<Class, Class> getAdditionalPredefinedTaskMap() {
        LinkedHashMap<Class, Class> taskMap = new LinkedHashMap<Class, Class>();
        taskMap.put(CloseEngineerModeIfNeedTask.class, EnablePowerControlNotificationTask.class);
        taskMap.put(EnablePowerControlNotificationTask.class, ReadBasicInformationTask.class);
        taskMap.put(ReadBasicInformationTask.class, GetChannelValueTask.class);
        taskMap.put(GetChannelValueTask.class, GetChannelNamesTask.class);
        taskMap.put(GetChannelNamesTask.class, GetPresetConfigurationTask.class);
        taskMap.put(GetPresetConfigurationTask.class, GetPresetValuesTask.class);
        taskMap.put(GetPresetValuesTask.class, GetPresetNamesTask.class);
        taskMap.put(GetPresetNamesTask.class, GetGroupValuesTask.class);
        taskMap.put(GetGroupValuesTask.class, GetGroupNamesTask.class);
        taskMap.put(GetGroupNamesTask.class, GetTimerValuesTask.class);
        taskMap.put(GetTimerValuesTask.class, GetSensorDataTask.class);
        return taskMap;
    }

    /**
     * Fills in each read task's parameters just before it runs. The channel range 0 to
     * mChannelNumber - 1 depends on the basic information read having finished; with 8 channels it
     * reads slots 0 to 7.
     */
    protected void handlePredefinedTask(Task task, Class taskClass) {
        if (task instanceof GetChannelValueTask) {
            ((GetChannelValueTask) task).setData(0, mChannelNumber - 1);
        } else if (task instanceof GetChannelNamesTask) {
            ((GetChannelNamesTask) task)
                    .setData(getIndexListOfChannelNamesInUse());
        } else if (task instanceof GetPresetValuesTask) {
            ((GetPresetValuesTask) task).setData(
                    getIndexListOfPresetValuesInUse(), mChannelNumber);
        } else if (task instanceof GetPresetNamesTask) {
            ((GetPresetNamesTask) task)
                    .setData(getIndexListOfPresetNamesInUse());
        } else if (task instanceof GetGroupValuesTask) {
            ((GetGroupValuesTask) task)
                    .setData(getIndexListOfGroupValuesInUse());
        } else if (task instanceof GetGroupNamesTask) {
            ((GetGroupNamesTask) task)
                    .setData(getIndexListOfGroupNamesInUse());
        } else if (task instanceof GetTimerValuesTask) {
            ((GetTimerValuesTask) task)
                    .setData(getIndexListOfTimerValuesInUse());
        }
    }

    /**
     * Order matters: modules are added, refreshed, sorted and given mask positions before groups
     * refresh, because group membership reads those positions; presets come last. The refresh
     * results are discarded, so building the objects fires no events.
     */
    protected void beforeFirePredefinedTasksOver() {
        List<Module> definedModuleList = getDefinedModuleList();
        mModuleList.addAll(definedModuleList);
        for (Module definedModule : mModuleList) {
            definedModule.refreshAll();
        }
        orderModuleList();
        calculateGroupMaskStartPositionOfModules();
        List<Group> definedGroupList = getDefinedGroupList();
        mGroupList.addAll(definedGroupList);
        for (Group definedGroup : mGroupList) {
            definedGroup.refreshAll();
        }
        List<Preset> definedPresetList = getDefinedPresetList();
        mPresetList.addAll(definedPresetList);
        for (Preset definedPreset : mPresetList) {
            definedPreset.refreshAll();
        }
    }

    /**
     * Turns each MSG_ request into a queued Task once connected. The superclass gets the first
     * chance at every message, and unknown codes return false.
     */
    public abstract class ConnectedTaskHandler extends
            AbstractConnectedTaskHandler {

        public ConnectedTaskHandler(BleDevice device) {
            super(device);
        }

        @Override
        protected String getTag() {
            return "ConnectedTaskHandler";
        }

        @Override
        public boolean consumeMessage(Message msg) {
            if (super.consumeMessage(msg)) {
                return true;
            }

            switch (msg.what) {
                case MSG_SHUTDOWN_ALL_MODULES:
                    addTask(new ShutdownAllModulesTask(mChannelNumber));
                    return true;

                case MSG_CHANGE_RELAY:
                    Attachments attachments = (Attachments) msg.obj;
                    AbstractRelay.Change relayChange = (AbstractRelay.Change) attachments
                            .get("attachments.key.object");
                    addTask(new ChangeRelayTask(relayChange));
                    return true;

                case MSG_CHANGE_SCR:
                    attachments = (Attachments) msg.obj;
                    AbstractScr.Change scrChange = (AbstractScr.Change) attachments
                            .get("attachments.key.object");
                    addTask(new ChangeScrTask(scrChange, mChannelNumber));
                    return true;

                case MSG_CHANGE_COLD_WARM_LED:
                    attachments = (Attachments) msg.obj;
                    AbstractColdWarmLed.Change coldWarmLedChange = (AbstractColdWarmLed.Change) attachments
                            .get("attachments.key.object");
                    addTask(new ChangeColdWarmLedTask(coldWarmLedChange));
                    return true;

                case MSG_CHANGE_COLOR_LED:
                    attachments = (Attachments) msg.obj;
                    AbstractColorLed.Change colorLedChange = (AbstractColorLed.Change) attachments
                            .get("attachments.key.object");
                    ChangeColorLedTask task = new ChangeColorLedTask(
                            colorLedChange);
                    // Matching queued colour tasks are removed before the new one is added, so a
                    // burst of colour changes does not play back one by one.
                    removeTasks(task);
                    addTask(task);
                    return true;

                case MSG_CHANGE_MODULE_NAME:
                    attachments = (Attachments) msg.obj;
                    AbstractModule.NameChange moduleNameChange = (AbstractModule.NameChange) attachments
                            .get("attachments.key.object");
                    RenameModuleTask renameModuleTask = new RenameModuleTask();
                    renameModuleTask.setData(moduleNameChange);
                    addTask(renameModuleTask);
                    return true;

                case MSG_CHANGE_GROUP:
                    attachments = (Attachments) msg.obj;
                    AbstractGroup.GroupChange groupChange = (AbstractGroup.GroupChange) attachments
                            .get("attachments.key.object");
                    SaveGroupValueTask saveGroupValueTask = new SaveGroupValueTask();
                    saveGroupValueTask.setData(groupChange, mChannelNumber);
                    addTask(saveGroupValueTask);
                    return true;

                case MSG_CHANGE_GROUP_ON_OFF:
                    attachments = (Attachments) msg.obj;
                    AbstractGroup.OnOffChange onOffChange = (AbstractGroup.OnOffChange) attachments
                            .get("attachments.key.object");
                    ChangeGroupOnOffTask changeGroupOnOffTask = new ChangeGroupOnOffTask();
                    changeGroupOnOffTask.setData(onOffChange, mChannelNumber);
                    addTask(changeGroupOnOffTask);
                    return true;

                case MSG_SAVE_PRESET_VALUE:
                    attachments = (Attachments) msg.obj;
                    int index = (Integer) attachments.get("attachments.key.object");
                    addTask(new SavePresetValueTask(index, mChannelNumber));
                    return true;

                case MSG_APPLY_PRESET:
                    attachments = (Attachments) msg.obj;
                    index = (Integer) attachments.get("attachments.key.object");
                    ApplyPresetValueTask applyPresetValueTask = new ApplyPresetValueTask();
                    applyPresetValueTask.setData(index, mChannelNumber);
                    addTask(applyPresetValueTask);
                    return true;

                case MSG_CANCEL_PRESET:
                    CancelPresetInUseTask cancelPresetInUse = new CancelPresetInUseTask();
                    cancelPresetInUse.setData(mChannelNumber);
                    addTask(cancelPresetInUse);
                    return true;

                case MSG_CHANGE_PRESET_NAME:
                    attachments = (Attachments) msg.obj;
                    AbstractPreset.NameChange presetNameChange = (AbstractPreset.NameChange) attachments
                            .get("attachments.key.object");
                    RenamePresetTask renamePresetTask = new RenamePresetTask();
                    renamePresetTask.setData(presetNameChange);
                    addTask(renamePresetTask);
                    return true;

                case MSG_CHANGE_GROUP_VALUE:
                    attachments = (Attachments) msg.obj;
                    AbstractGroup.ValueChange groupValueChange = (AbstractGroup.ValueChange) attachments
                            .get("attachments.key.object");
                    ChangeGroupValueTask changeGroupValueTask = new ChangeGroupValueTask();
                    changeGroupValueTask.setData(groupValueChange,
                            mChannelNumber);
                    addTask(changeGroupValueTask);
                    return true;

                case MSG_CHANGE_GROUP_CHANNEL_VALUE:
                    attachments = (Attachments) msg.obj;
                    AbstractGroup.ChannelValueChange channelValueChange = (AbstractGroup.ChannelValueChange) attachments
                            .get("attachments.key.object");
                    ChangeGroupChannelValueTask changeGroupChannelValueTask = new ChangeGroupChannelValueTask();
                    changeGroupChannelValueTask.setData(channelValueChange,
                            mChannelNumber);
                    addTask(changeGroupChannelValueTask);
                    return true;

                case MSG_CHANGE_TIMER:
                    attachments = (Attachments) msg.obj;
                    TimerChange timerChange = (TimerChange) attachments
                            .get("attachments.key.object");
                    ChangeTimerTask changeTimerTask = new ChangeTimerTask();
                    changeTimerTask.setData(timerChange);
                    addTask(changeTimerTask);
                    return true;

                case MSG_SET_GROUPS:
                    SaveGroupsValueTask saveGroupsValueTask = new SaveGroupsValueTask();
                    saveGroupsValueTask.setData((List) msg.obj, mChannelNumber);
                    addTask(saveGroupsValueTask);
                    return true;

                case MSG_CLEAR_PRESET_VALUE:
                    attachments = (Attachments) msg.obj;
                    index = (Integer) attachments.get("attachments.key.object");
                    // The clear request is expressed as a full preset value with every channel
                    // byte set to 0xff, one per channel.
                    byte[] values = new byte[mChannelNumber];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = (byte) 0xff;
                    }
                    SparseArray<byte[]> presetValues = new SparseArray<byte[]>();
                    presetValues.put(index, values);
                    SetPresetValuesTask setPresetValuesTask = new SetPresetValuesTask();
                    setPresetValuesTask.setData(presetValues);
                    addTask(setPresetValuesTask);
                    return true;

                case MSG_QUERY_TIMER:
                    attachments = (Attachments) msg.obj;
                    index = (Integer) attachments.get("attachments.key.object");
                    GetTimerValueTask queryTimerTask = new GetTimerValueTask(
                            index);
                    addTask(queryTimerTask);
                    return true;

                // Runs a second after a fragment is cached. If the fragment is still pending, the
                // cache and the discard flag are cleared and the whole channel range is read
                // again. A completed merge removes this message first.
                case MSG_CHECK_PENDING_CHANNEL_VALUE:
                    if (mPendingChannelValue != null) {
                        mPendingChannelValue = null;
                        mPendingChannelValueWrong = false;
                        GetChannelValueTask getChannelValueTask = new GetChannelValueTask();
                        getChannelValueTask.setData(0, mChannelNumber - 1);
                        addTask(getChannelValueTask);
                    }
                    return true;

                case MSG_CHANGE_COLOR_LED_BRIGHTNESS:
                    attachments = (Attachments) msg.obj;
                    AbstractColorLed.BrightnessChange brightnessChange = (AbstractColorLed.BrightnessChange) attachments
                            .get("attachments.key.object");
                    SetColorLedBrightnessTask setBrightnessTask = new SetColorLedBrightnessTask();
                    setBrightnessTask.setData(brightnessChange);
                    addTask(setBrightnessTask);
                    return true;

                default:
                    return false;
            }
        }

        /**
         * A cancelled java.util.Timer rejects further schedule calls, so the next connection's
         * start creates a fresh one. Clearing the fragment state keeps a half-received packet from
         * a previous connection from pairing with new data.
         */
        @Override
        public void stop() {
            super.stop();
            mTimerSimulator.cancel();
            mPendingChannelValue = null;
            mPendingChannelValueWrong = false;
        }

    }

    /**
     * Runs the connection setup: it clears the cached device state, executes the predefined read
     * chain with parameters filled in by the device, and builds the objects just before the chain
     * reports completion.
     */
    public class ConnectingTaskHandler extends AbstractConnectingTaskHandler {

        public ConnectingTaskHandler(BleDevice device) {
            super(device);
        }

        @Override
        protected LinkedHashMap<Class, Class> getAdditionalPredefinedTaskMap() {
            return AbstractPowerControlDevice.this.getAdditionalPredefinedTaskMap();
        }

        @Override
        public void start() {
            // The simulator and the cleared state must be in place before super.start begins the
            // chain, because the chain's results land in the tables cleaned here.
            mTimerSimulator = new java.util.Timer();
            cleanEveryThing();
            super.start();
        }

        @Override
        protected void executePredefinedTask(Task task, Class nextTaskClass) {
            // Parameters are set before the superclass runs the task; calling super first would
            // send the task with empty data.
            AbstractPowerControlDevice.this.handlePredefinedTask(task, nextTaskClass);
            super.executePredefinedTask(task, nextTaskClass);
        }

        @Override
        protected String getTag() {
            return "ConnectingTaskHandler";
        }

        @Override
        protected void beforeFirePredefinedTasksOver() {
            AbstractPowerControlDevice.this.beforeFirePredefinedTasksOver();
        }
    }

}
