/*
 * Models one BLE peripheral as a state machine driven by messages on a Looper. Public calls and
 * connector callbacks mostly just post messages that carry Attachments payloads, so transitions
 * after construction run on the handler's thread. There are seven state objects: unavailable,
 * available, connecting, connected, paused, disconnecting and destroyed. Each one acts on some
 * message codes and drops the rest. Connecting, connected and disconnecting each hand work to a
 * TaskHandler supplied by the subclass, which sees every message first and reports task results
 * back to update revisions, name, RSSI and errors. Disconnecting and paused keep a "next state",
 * so a pause, resume, destroy or radio-off arriving mid-way decides where the machine lands, and
 * the listener gets a STATE update on every enter.
 */
package com.zalrirel.android.ble.base.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.base.connector.BleCallback;
import com.zalrirel.android.ble.base.connector.BleConnector;
import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.task.ReadNameTask;
import com.zalrirel.android.ble.base.device.task.DiscoverTask2;
import com.zalrirel.android.ble.base.device.task.FirmwareUpdateTask;
import com.zalrirel.android.ble.base.device.task.ReadFirmwareRevisionTask;
import com.zalrirel.android.ble.base.device.task.ReadHardwareRevisionTask;
import com.zalrirel.android.ble.base.device.task.ReadRssiTask;
import com.zalrirel.android.ble.base.device.task.ReadSoftwareRevisionTask;
import com.zalrirel.android.ble.base.device.task.Task;
import com.zalrirel.android.ble.base.device.task.TaskError;
import com.zalrirel.android.ble.base.device.task.TaskHandler;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;
import com.zalrirel.android.util.statemachine.State;
import com.zalrirel.android.util.statemachine.StateMachine;

public abstract class AbstractBleDevice extends StateMachine implements BleDevice {
    /**
     * Keys for Attachments payloads. The GATT keys are filled by mBleCallback, the device, RSSI
     * and BLE-state keys by onScanned and onBleStateChanged, and the states read them back with
     * casts to the matching boxed types.
     */
    public static final String ATTACHMENT_BLE_DEVICE = "attachment.ble_device";
    public static final String ATTACHMENT_BLE_DEVICE_RSSI = "attachment.ble_device.rssi";
    public static final String ATTACHMENT_BLE_STATE = "attachment.ble.state";
    public static final String ATTACHMENT_GATT_CHARACTERISTIC_DATA = "attachment.gatt.characteristic.data";
    public static final String ATTACHMENT_GATT_DESCRIPTOR = "attachment.gatt.descriptor";
    public static final String ATTACHMENT_GATT_MTU = "attachment.gatt.mtu";
    public static final String ATTACHMENT_GATT_RSSI = "attachment.gatt.rssi";
    public static final String ATTACHMENT_GATT_STATE = "attachment.gatt.state";
    public static final String ATTACHMENT_GATT_STATUS = "attachment.gatt.status";

    /**
     * Initial value of mRssi. Both public constructor chains overwrite it with a scan reading or
     * -1, so it remains only for an instance built with the no-argument constructor.
     */
    public static final int INVALID_RSSI = 10000;

    /**
     * Global switch. When false, setAutoConnect changes nothing and AvailableState.enter never
     * starts a connection, even if mAutoConnect was already true.
     */
    private static boolean sAutoConnectFeature = true;
    /**
     * When true, entering the available state with a recorded device turns auto-connect on, unless
     * the last call made was disconnect().
     */
    private static boolean sAutoConnectFeature_RecordedDeviceAlwaysOnUnlessUserStop = false;
    /**
     * Delay before the next MSG_REFRESH_RSSI is posted, after each ReadRssiTask completion or
     * READ_RSSI_FAIL while refreshing is on.
     */
    private static final long REFRESH_RSSI_DELAY_IN_MILLIS = 3000;

    private int mRssi = INVALID_RSSI;

    private String mAddress;
    private String mName;
    private String mSoftwareRevision;
    private String mHardwareRevision;
    private String mFirmwareRevision;
    protected BluetoothDevice mDevice;
    protected Context mContext;
    /**
     * Set true by the name/address constructors. It feeds the recorded-device auto-connect rule in
     * AvailableState.enter.
     */
    private boolean mHasRecord;
    private boolean mAutoConnect;
    /**
     * Set through setRefreshRssi and cleared in ConnectedState.leave, so refreshing must be
     * switched on again after each reconnection.
     */
    private boolean mRefreshRssi;
    /**
     * True only between the connected state's predefined tasks finishing with DONE and the
     * connected state being left.
     */
    private boolean mDataLoaded;
    private BleConnector mConnector;

    /**
     * Whether DestroyedState quits the looper. The convenience constructors pass true because they
     * own the HandlerThread they create.
     */
    private boolean mQuitLooperWhenDestroy;
    /**
     * Set by disconnect() and cleared by connect(). Only AvailableState.enter reads it, to block
     * the recorded-device auto-connect after a user disconnect.
     */
    private boolean mDisconnectByUser;

    private BleDevice.Listener mListener;

    /**
     * Each state is created once in initOthers and reused. The paused and disconnecting states
     * keep a next-state field that is reset to unavailable when they are left.
     */
    private UnavailableState mUnavailableState;
    private AvailableState mAvailableState;
    private ConnectingState mConnectingState;
    private ConnectedState mConnectedState;
    private PausedState mPausedState;
    private DisconnectingState mDisconnectingState;
    private DestroyedState mDestroyedState;

    private static final int MSG_START_INDEX = 1000;
    /**
     * User commands posted by the public methods below.
     */
    public static final int MSG_CONNECT = MSG_START_INDEX;
    public static final int MSG_DISCONNECT = MSG_START_INDEX + 1;
    public static final int MSG_RESUME = MSG_START_INDEX + 2;
    public static final int MSG_PAUSE = MSG_START_INDEX + 3;
    public static final int MSG_DESTROY = MSG_START_INDEX + 4;

    /**
     * Events from scanning, the adapter and the connector callback.
     */
    public static final int MSG_SCANNED = MSG_START_INDEX + 5;
    public static final int MSG_ON_BLE_STATE_CHANGED = MSG_START_INDEX + 6;
    public static final int MSG_ON_BOND_STATE_CHANGE = MSG_START_INDEX + 7;
    public static final int MSG_ON_CONNECTION_STATE_CHANGE = MSG_START_INDEX + 8;
    public static final int MSG_ON_SERVICES_DISCOVERED = MSG_START_INDEX + 9;
    public static final int MSG_ON_CHARACTERISTIC_READ = MSG_START_INDEX + 10;
    public static final int MSG_ON_CHARACTERISTIC_WRITE = MSG_START_INDEX + 11;
    public static final int MSG_ON_CHARACTERISTIC_CHANGED = MSG_START_INDEX + 12;
    public static final int MSG_ON_DESCRIPTOR_READ = MSG_START_INDEX + 13;
    public static final int MSG_ON_DESCRIPTOR_WRITE = MSG_START_INDEX + 14;
    public static final int MSG_ON_REMOTE_RSSI_READ = MSG_START_INDEX + 15;

    /**
     * Internal timers and firmware update commands. The available state posts the refresh timeout
     * to itself.
     */
    public static final int MSG_ON_AVAILABLE_REFRESH_TIME_OUT = MSG_START_INDEX + 16;
    public static final int MSG_FIRMWARE_UPDATE = MSG_START_INDEX + 17;
    public static final int MSG_FIRMWARE_UPDATE_CANCEL = MSG_START_INDEX + 18;
    public static final int MSG_REFRESH_RSSI = MSG_START_INDEX + 19;

    public static final int MSG_ON_MTU_CHANGED = MSG_START_INDEX + 20;
    public static final int MSG_ON_REQUEST_MTU_TIMEOUT = MSG_START_INDEX + 21;

    // Forwards connector callbacks to the state machine's handler
    private BleCallback mBleCallback = new BleCallback() {
        // Each callback only posts a message, so the work runs later on the device looper, in
        // whichever state is then current.
        @Override
        public void onBondStateChange(int status, int newState) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_BOND_STATE_CHANGE,
                    generateAttachment(status, newState)));
        }

        // Status and state are stored autoboxed as Integer. The connecting and connected states
        // read them back with (Integer) casts.
        private Attachments generateAttachment(int status, int newState) {
            Attachments attachments = new Attachments();
            attachments.put(ATTACHMENT_GATT_STATUS, status);
            attachments.put(ATTACHMENT_GATT_STATE, newState);
            return attachments;
        }

        @Override
        public void onConnectionStateChange(int status, int newState) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_CONNECTION_STATE_CHANGE,
                    generateAttachment(status, newState)));
        }

        @Override
        public void onServicesDiscovered(int status) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_SERVICES_DISCOVERED,
                    generateAttachment(status, 0)));
        }

        @Override
        public void onCharacteristicRead(CharacteristicData characteristic, int status) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_CHARACTERISTIC_READ,
                    generateAttachment(characteristic, status)));
        }

        private Attachments generateAttachment(CharacteristicData characteristic, int status) {
            Attachments attachments = new Attachments();
            attachments.put(ATTACHMENT_GATT_STATUS, status);
            attachments.put(ATTACHMENT_GATT_CHARACTERISTIC_DATA, characteristic);
            return attachments;
        }

        @Override
        public void onCharacteristicWrite(CharacteristicData characteristic, int status) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_CHARACTERISTIC_WRITE,
                    generateAttachment(characteristic, status)));
        }

        @Override
        public void onCharacteristicChange(CharacteristicData characteristic) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_CHARACTERISTIC_CHANGED,
                    generateAttachment(characteristic, 0)));
        }

        @Override
        public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_DESCRIPTOR_READ,
                    generateAttachment(descriptor, status)));
        }

        private Attachments generateAttachment(BluetoothGattDescriptor descriptor, int status) {
            Attachments attachments = new Attachments();
            attachments.put(ATTACHMENT_GATT_STATUS, status);
            attachments.put(ATTACHMENT_GATT_DESCRIPTOR, descriptor);
            return attachments;
        }

        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_DESCRIPTOR_WRITE,
                    generateAttachment(descriptor, status)));
        }

        @Override
        public void onReadRemoteRssi(int rssi, int status) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_REMOTE_RSSI_READ,
                    generateRssiAttachment(rssi, status)));
        }

        // Needs its own name because an (int, int) overload of generateAttachment already exists
        // for status and state.
        private Attachments generateRssiAttachment(int rssi, int status) {
            Attachments attachments = new Attachments();
            attachments.put(ATTACHMENT_GATT_STATUS, status);
            attachments.put(ATTACHMENT_GATT_RSSI, rssi);
            return attachments;
        }

        @Override
        public void onMtuChanged(int mtu, int status) {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_MTU_CHANGED,
                    generateMtuAttachment(mtu, status)));
        }

        // Named separately for the same reason as generateRssiAttachment: an (int, int)
        // generateAttachment overload already exists.
        private Attachments generateMtuAttachment(int mtu, int status) {
            Attachments attachments = new Attachments();
            attachments.put(ATTACHMENT_GATT_STATUS, status);
            attachments.put(ATTACHMENT_GATT_MTU, mtu);
            return attachments;
        }
    };

    /**
     * Turning the feature off does not clear mAutoConnect. It only stops later changes and stops
     * the available state from acting on the flag.
     */
    public static void setAutoConnectFeature(boolean enabled) { sAutoConnectFeature = enabled; }
    /** Always auto-connect a recorded device unless the user stopped it. Default is false.
     * @param enabled
     */
    public static void setRecordedDeviceAlwaysAutoConnectUnlessUserStop(boolean enabled) {
        // Read on every entry to the available state, so a change takes effect the next time any
        // device becomes available.
        sAutoConnectFeature_RecordedDeviceAlwaysOnUnlessUserStop = enabled;
    }

    /**
     * Skips initOthers and setState, so no state objects exist for an instance built this way.
     */
    protected AbstractBleDevice() {}

    public AbstractBleDevice(Context context, BluetoothDevice device, int rssi, boolean available) {
        // Starts a dedicated HandlerThread named "name[address]" and asks for its looper to be
        // quit on destroy. A null device name shows up as the text "null" in the thread name.
        this(context, device, rssi, available, createLooper(device.getName() + "[" + device.getAddress() + "]"), true);
    }

    public AbstractBleDevice(Context context, BluetoothDevice device, int rssi, boolean available,
                             Looper looper, boolean quitLooperWhenDestroy) {
        super(looper);
        mQuitLooperWhenDestroy = quitLooperWhenDestroy;
        mContext = context;
        mDevice = device;
        mName = mDevice.getName();
        if (mName == null) {
            mName = ""; // make mName non-null
        }
        mAddress = mDevice.getAddress();
        // An unavailable device starts at -1, not at the scan reading it was given.
        mRssi = available ? rssi : -1;
        // Must run before setState, because the state fields are still null until initOthers
        // assigns them.
        initOthers();
        // Runs inside the constructor, before initListener can have been called, so the first
        // STATE update reaches no listener. With mAutoConnect still false and no record set,
        // AvailableState.enter does not start a connection here.
        setState(available ? mAvailableState : mUnavailableState);
    }

    public AbstractBleDevice(Context context, String name, String address) {
        this(context, name, address, createLooper(name + "[" + address + "]"), true);
    }

    public AbstractBleDevice(Context context, String name, String address, Looper looper, boolean quitLooperWhenDestroy) {
        super(looper);
        mQuitLooperWhenDestroy = quitLooperWhenDestroy;
        mContext = context;
        mName = name;
        mAddress = address;
        mRssi = -1;
        // Marks the device as recorded, yet it starts unavailable: only a later scan can make it
        // available and allow auto-connect.
        setHasRecord(true);
        initOthers();
        setState(mUnavailableState);
    }

    /**
     * HandlerThread.getLooper waits until the started thread has prepared its looper, so the
     * returned Looper is ready to use.
     */
    private static Looper createLooper(String name) {
        HandlerThread handlerThread = new HandlerThread(name);
        handlerThread.start();
        return handlerThread.getLooper();
    }

    /**
     * Unavailable is created first because PausedState and DisconnectingState read
     * mUnavailableState in their field initializers. Reordering these lines would leave their
     * default next state null.
     */
    private void initOthers() {
        mUnavailableState = new UnavailableState();
        mAvailableState = new AvailableState();
        mConnectingState = new ConnectingState();
        mConnectedState = new ConnectedState();
        mPausedState = new PausedState();
        mDisconnectingState = new DisconnectingState();
        mDestroyedState = new DestroyedState();
    }

    /**
     * May be called only once. It registers mBleCallback so connector events become messages, and
     * it must happen before a scan is processed, since updateDeviceAndRssi calls mConnector.
     */
    @Override
    public void initConnector(BleConnector connector) {
        if (mConnector != null) {
            throw new RuntimeException("init connector twice");
        }
        mConnector = connector;
        mConnector.setCallback(mBleCallback);
    }

    @Override
    public BleConnector getConnector() {
        return mConnector;
    }

    /**
     * May be called only once. Until then notifyListener drops every update.
     */
    @Override
    public void initListener(BleDevice.Listener listener) {
        if (mListener != null) {
            throw new RuntimeException("init listener twice");
        }
        mListener = listener;
    }

    @Override
    public BleDevice.Listener getListener() {
        return mListener;
    }

    @Override
    public boolean hasRecord() { return mHasRecord; }

    @Override
    public void setHasRecord(boolean hasRecord) { mHasRecord = hasRecord; }

    @Override
    public Context getContext() { return mContext; }

    @Override
    public boolean isConnected() { return BleDevice.State.CONNECTED == getState(); } // connected

    /**
     * Connecting, connected and disconnecting still count as available. Paused, unavailable and
     * destroyed do not.
     */
    @Override
    public boolean isAvailable() {
        int state = getState();
        // available, connecting, connected or disconnecting
        return BleDevice.State.AVAILABLE == state
                || BleDevice.State.CONNECTING == state
                || BleDevice.State.CONNECTED == state
                || BleDevice.State.DISCONNECTING == state;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getAddress() {
        return mAddress;
    }

    @Override
    public int getRssi() {
        return mRssi;
    }

    /**
     * Works because every state object extends BleDeviceState and reports its own BleDevice.State
     * code.
     */
    @Override
    public int getState() {
        return ((BleDeviceState) mCurrentState).getState();
    }

    @Override
    public boolean isAutoConnect() {
        return mAutoConnect;
    }

    /**
     * Runs on the caller's thread, not the looper. The listener hears AUTO_CONNECT only when the
     * feature is on and the value actually changes.
     */
    @Override
    public void setAutoConnect(boolean autoConnect) {
        if (sAutoConnectFeature && mAutoConnect != autoConnect) {
            mAutoConnect = autoConnect;
            notifyListener(BleDevice.UpdateType.AUTO_CONNECT, autoConnect);
        }
    }

    @Override
    public String getSoftwareRevision() { return mSoftwareRevision; }

    @Override
    public String getHardwareRevision() { return mHardwareRevision; }

    @Override
    public String getFirmwareRevision() { return mFirmwareRevision; }

    @Override
    public Handler getHandler() { return mHandler; }

    /**
     * A fatal error turns auto-connect off, so returning to the available state will not
     * reconnect. The listener then gets ERROR with the code.
     */
    @Override
    public void notifyError(int code, boolean fatal) {
        LogExt.w(getTag(), "notifyError(" + code + ", " + fatal + ")");
        if (fatal) {
            setAutoConnect(false);
        }
        notifyListener(BleDevice.UpdateType.ERROR, code);
    }

    @Override
    public void connect() {
        LogExt.d(getTag(), "connect()");
        // Clearing the user flag before posting lets the recorded-device rule turn auto-connect on
        // again. Among the states shown, only the available state starts a connection on
        // MSG_CONNECT.
        setDisconnectByUser(false);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_CONNECT));
    }

    @Override
    public void disconnect() {
        LogExt.d(getTag(), "disconnect()");
        // Both flags change before the message is posted, so that when teardown ends and the
        // device is seen again, the available state does not reconnect it.
        setDisconnectByUser(true);
        setAutoConnect(false);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DISCONNECT));
    }

    private void setDisconnectByUser(boolean byUser) {
        mDisconnectByUser = byUser;
    }

    @Override
    public void resume() {
        LogExt.d(getTag(), "resume()");
        mHandler.sendMessage(mHandler.obtainMessage(MSG_RESUME));
    }

    @Override
    public void pause() {
        LogExt.d(getTag(), "pause()");
        mHandler.sendMessage(mHandler.obtainMessage(MSG_PAUSE));
    }

    @Override
    public void destroy() {
        LogExt.d(getTag(), "destroy()");
        mHandler.sendMessage(mHandler.obtainMessage(MSG_DESTROY));
    }

    @Override
    public void startFirmwareUpdate(String path) {
        LogExt.d(getTag(), "startFirmwareUpdate(" + path + ")");
        Attachments attachments = new Attachments();
        // The connected state tries this string key first and uses the object key only when no
        // path is present. Outside the connected state, the states shown drop the message.
        attachments.put("attachments.key.string", path);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FIRMWARE_UPDATE, attachments));
    }

    @Override
    public void startFirmwareUpdate(Uri uri) {
        LogExt.d(getTag(), "startFirmwareUpdate(" + uri + ")");
        Attachments attachments = new Attachments();
        attachments.put("attachments.key.object", uri);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FIRMWARE_UPDATE, attachments));
    }

    @Override
    public void cancelFirmwareUpdate() {
        LogExt.d(getTag(), "cancelFirmwareUpdate()");
        // The connected state handles this by asking its task handler to remove the firmware
        // update task. The other states shown ignore it.
        mHandler.sendEmptyMessage(MSG_FIRMWARE_UPDATE_CANCEL);
    }

    @Override
    public void setRefreshRssi(boolean refreshRssi) {
        LogExt.d(getTag(), "setRefreshRssi(" + refreshRssi + ")");
        // Only a real change does anything. Pending refresh messages are removed so toggles do not
        // stack, and turning refresh on posts one read immediately rather than waiting 3000 ms.
        if (mRefreshRssi != refreshRssi) {
            mRefreshRssi = refreshRssi;
            mHandler.removeMessages(MSG_REFRESH_RSSI);
            if (mRefreshRssi) {
                mHandler.sendEmptyMessage(MSG_REFRESH_RSSI);
            }
        }
    }

    @Override
    public void onScanned(BluetoothDevice device, int rssi) {
        LogExt.v(getTag(), "onScanned(" + device.getAddress() + ", " + rssi + ")");
        Attachments attachments = new Attachments();
        attachments.put(ATTACHMENT_BLE_DEVICE, device);
        attachments.put(ATTACHMENT_BLE_DEVICE_RSSI, rssi);
        // Every state except destroyed acts on scans, each in its own way.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SCANNED, attachments));
    }

    @Override
    public void onBleStateChanged(boolean available) {
        LogExt.d(getTag(), "onBleStateChanged(" + available + ")");
        Attachments attachments = new Attachments();
        attachments.put(ATTACHMENT_BLE_STATE, available);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ON_BLE_STATE_CHANGED, attachments));
    }

    @Override
    public void onBondStateChanged(int state) {
        LogExt.d(getTag(), "onBondStateChanged(" + state + ")");
        // Goes straight to the connector on the caller's thread, not through the handler, so
        // mConnector must already be set.
        mConnector.onBondStateChanged(state);
    }

    @Override
    public void notifyListener(int notification, Object object) {
        if (mListener != null) {
            mListener.onUpdate(this, notification, object);
        }
    }

    public boolean isDataLoaded() { return mDataLoaded; }

    @Override
    protected abstract String getTag();

    /**
     * The stored device is replaced when enforceUpdate is true or no device is held, and the
     * connector is pointed at it. RSSI and name are then updated with notification. For example, a
     * scan while connecting (enforce false) keeps the current BluetoothDevice but still reports
     * the new RSSI. The name is read from the kept device, not the scanned one.
     */
    private void updateDeviceAndRssi(Attachments attachments, boolean enforceUpdate) {
        if (enforceUpdate || mDevice == null) {
            mDevice = (BluetoothDevice) attachments.get(ATTACHMENT_BLE_DEVICE);
            mConnector.setBluetoothDevice(mDevice);
        }
        updateRssiInternal((Integer) attachments.get(ATTACHMENT_BLE_DEVICE_RSSI), false);
        updateNameInternal(mDevice.getName(), false);
    }

    protected void handleTaskOnDone(TaskHandler handler, Task task) {
        // Results that arrive while the predefined task list is still running update the fields
        // silently. Later results notify the listener. For example, a ReadRssiTask finishing after
        // the connected state's initial tasks reports RSSI, and if refreshing is on it queues the
        // next read 3000 ms later.
        boolean silent = !handler.isPredefinedTaskOver();
        if (task instanceof ReadHardwareRevisionTask) {
            updateHardwareRevisionInternal(((ReadHardwareRevisionTask) task).getResult().getHardwareRevision(),
                    silent);
        } else if (task instanceof ReadFirmwareRevisionTask) {
            updateFirmwareRevisionInternal(((ReadFirmwareRevisionTask) task).getResult().getFirmwareRevision(),
                    silent);
        } else if (task instanceof ReadSoftwareRevisionTask) {
            updateSoftwareRevisionInternal(((ReadSoftwareRevisionTask) task).getResult().getSoftwareRevision(),
                    silent);
        } else if (task instanceof ReadNameTask) {
            updateNameInternal(((ReadNameTask) task).getResult().getName(), silent);
        } else if (task instanceof ReadRssiTask) {
            updateRssiInternal(((ReadRssiTask) task).getResult(), silent);
            if (mRefreshRssi) {
                mHandler.sendEmptyMessageDelayed(MSG_REFRESH_RSSI, REFRESH_RSSI_DELAY_IN_MILLIS);
            }
        } else if (task instanceof DiscoverTask2) {
            DiscoverTask2 discoverTask2 = (DiscoverTask2) task;
            updateHardwareRevisionInternal(discoverTask2.getHardwareRevision(), silent);
            updateFirmwareRevisionInternal(discoverTask2.getFirmwareRevision(), silent);
            updateSoftwareRevisionInternal(discoverTask2.getSoftwareRevision(), silent);
        }
    }

    /**
     * Called for the connecting and connected states. It does nothing here, so a subclass must
     * override it to react to characteristic notifications.
     */
    protected void handleNotification(TaskHandler handler, CharacteristicData characteristicData) {
    }

    // Maps task error codes to listener error codes
    protected void handleTaskOnError(TaskHandler handler, Task task, int errorCode) {
        // Codes from both TaskError classes share one switch, so their constant values must
        // differ, or the duplicate case labels will not compile. Bond, service-compatibility,
        // password create and password verify failures are fatal and turn auto-connect off.
        // Firmware update failure and old-password errors are not fatal. Unknown codes are
        // ignored.
        switch(errorCode) {
            case TaskError.CREATE_BOND_FAIL:
                notifyError(BleDevice.Error.CREATE_BOND_FAIL, true);
                break;
            case TaskError.READ_RSSI_FAIL:
                // A failed read keeps the refresh cycle going with the same 3000 ms delay as a
                // successful one.
                if (mRefreshRssi) {
                    mHandler.sendEmptyMessageDelayed(MSG_REFRESH_RSSI, REFRESH_RSSI_DELAY_IN_MILLIS);
                }
                break;
            case TaskError.SERVICE_COMPATIBILITY_ERROR:
                notifyError(BleDevice.Error.SERVICE_COMPATIBILITY_FAIL, true);
                break;
            case TaskError.FIRMWARE_UPDATE_FAIL:
                notifyError(BleDevice.Error.FIRMWARE_UPDATE_FAIL, false);
                break;
            case com.zalrirel.android.ble.base.device.password.task.TaskError.CREATE_PASSWORD_FAIL:
                notifyError(AbstractPasswordBleDevice.Error.CREATE_PASSWORD_FAIL, true);
                break;
            case com.zalrirel.android.ble.base.device.password.task.TaskError.CREATE_PASSWORD_FAIL_PARTIALLY:
                notifyError(AbstractPasswordBleDevice.Error.CREATE_PASSWORD_FAIL_PARTIALLY, true);
                break;
            case com.zalrirel.android.ble.base.device.password.task.TaskError.VERIFY_PASSWORD_FAIL:
                notifyError(AbstractPasswordBleDevice.Error.VERIFY_PASSWORD_FAIL, true);
                break;
            case com.zalrirel.android.ble.base.device.password.task.TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR:
                notifyError(AbstractPasswordBleDevice.Error.VERIFY_PASSWORD_OLD_PASSWORD_ERROR, false);
                break;
            default:
                break;
        }
    }

    /**
     * Each getter is called once, on the first enter of its state. The returned handler is then
     * reused on every later entry.
     */
    protected abstract TaskHandler getTaskHandlerOfConnectingState();
    protected abstract TaskHandler getTaskHandlerOfConnectedState();
    protected abstract TaskHandler getTaskHandlerOfDisconnectingState();

    protected void updateHardwareRevisionInternal(String revision, boolean silent) {
        LogExt.d(getTag(), "updateHardwareRevisionInternal(" + revision + ", " + silent + ")");
        // A null stored value always counts as a change. For example, stored "1.0" and new "1.0"
        // does nothing, while stored null and new null assigns null and notifies it unless silent.
        if (mHardwareRevision == null || !mHardwareRevision.equals(revision)) {
            mHardwareRevision = revision;
            if (!silent) {
                notifyListener(BleDevice.UpdateType.HARDWARE_REVISION, mHardwareRevision);
            }
        } else {
            LogExt.d(getTag(), "no change, do nothing");
        }
    }

    protected void updateFirmwareRevisionInternal(String revision, boolean silent) {
        LogExt.d(getTag(), "updateFirmwareRevisionInternal(" + revision + ", " + silent + ")");
        // Same change rule as the hardware revision: equality with the stored value skips the
        // update, and a null stored value always updates.
        if (mFirmwareRevision == null || !mFirmwareRevision.equals(revision)) {
            mFirmwareRevision = revision;
            if (!silent) {
                notifyListener(BleDevice.UpdateType.FIRMWARE_REVISION, mFirmwareRevision);
            }
        } else {
            LogExt.d(getTag(), "no change, do nothing");
        }
    }

    protected void updateSoftwareRevisionInternal(String revision, boolean silent) {
        LogExt.d(getTag(), "updateSoftwareRevisionInternal(" + revision + ", " + silent + ")");
        // Same change rule as the other revisions, reported under SOFTWARE_REVISION.
        if (mSoftwareRevision == null || !mSoftwareRevision.equals(revision)) {
            mSoftwareRevision = revision;
            if (!silent) {
                notifyListener(BleDevice.UpdateType.SOFTWARE_REVISION, mSoftwareRevision);
            }
        } else {
            LogExt.d(getTag(), "no change, do nothing");
        }
    }

    protected void updateNameInternal(String name, boolean silent) {
        LogExt.v(getTag(), "updateNameInternal(" + name + ", " + silent + ")");
        // After this method runs, mName holds a non-null value, so a missing name is reported as
        // "".
        if (null == name) { // make mName non-null
            name = "";
        }
        if (Utils.isSame(mName, name)) {
            LogExt.v(getTag(), "no change, do nothing");
        } else {
            mName = name;
            if (!silent) {
                notifyListener(BleDevice.UpdateType.NAME, name);
            }
        }
    }

    protected void updateRssiInternal(int rssi, boolean silent) {
        LogExt.v(getTag(), "updateRssiInternal(" + rssi + ", " + silent + ")");
        // Plain int comparison. For example, a stored -1 and a scan reading of -60 stores -60 and
        // notifies RSSI unless silent.
        if (mRssi == rssi) {
            LogExt.v(getTag(), "no change, do nothing");
        } else {
            mRssi = rssi;
            if (!silent) {
                notifyListener(BleDevice.UpdateType.RSSI, rssi);
            }
        }
    }

    /**
     * Adds the numeric code that the outer getState returns, on top of the generic state
     * callbacks.
     */
    private abstract class BleDeviceState implements com.zalrirel.android.util.statemachine.State {
        public abstract int getState();
    }

    private class UnavailableState extends BleDeviceState {

        @Override
        public void enter() {
            // Dropping the device reference means updateDeviceAndRssi will take the next scanned
            // BluetoothDevice even when not forced.
            mDevice = null;
            notifyListener(BleDevice.UpdateType.STATE, BleDevice.State.UNAVAILABLE);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SCANNED:
                    // A scan adopts the scanned device and its RSSI before the machine moves to
                    // available.
                    updateDeviceAndRssi((Attachments) message.obj, true);
                    setState(mAvailableState);
                    break;

                case MSG_PAUSE:
                    // Pausing from here resumes back to unavailable, unless a scan during the
                    // pause switches the target to available.
                    setState(mPausedState.setNextState(mUnavailableState));
                    break;

                case MSG_DESTROY:
                    setState(mDestroyedState);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void leave() {
        }

        @Override
        public String toString() {
            return "UnavailableState";
        }

        @Override
        public int getState() {
            return BleDevice.State.UNAVAILABLE;
        }
    }

    private class AvailableState extends BleDeviceState {

        /**
         * Notifies AVAILABLE before deciding on auto-connect, so a listener can see AVAILABLE
         * followed at once by CONNECTING. For example, with both flags on, a recorded device and
         * no user disconnect, setAutoConnect(true) makes isAutoConnect true and the machine goes
         * straight into connecting.
         */
        @Override
        public void enter() {
            resetScanTimeout();
            notifyListener(BleDevice.UpdateType.STATE, BleDevice.State.AVAILABLE);
            if (sAutoConnectFeature) {
                if (sAutoConnectFeature_RecordedDeviceAlwaysOnUnlessUserStop && !mDisconnectByUser && hasRecord()) {
                    setAutoConnect(true);
                }
                if (isAutoConnect()) {
                    setState(mConnectingState);
                }
            }
        }

        /**
         * Each scan re-arms a 15000 ms timer. If no scan arrives within 15 s, the device falls
         * back to unavailable.
         */
        private void resetScanTimeout() {
            cancelScanTimeout();
            mHandler.sendEmptyMessageDelayed(MSG_ON_AVAILABLE_REFRESH_TIME_OUT, 15000L);
        }

        private void cancelScanTimeout() {
            mHandler.removeMessages(MSG_ON_AVAILABLE_REFRESH_TIME_OUT);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SCANNED:
                    updateDeviceAndRssi((Attachments) message.obj, true);
                    resetScanTimeout();
                    break;

                case MSG_ON_AVAILABLE_REFRESH_TIME_OUT:
                    setState(mUnavailableState);
                    break;

                case MSG_CONNECT:
                    setState(mConnectingState);
                    break;

                case MSG_PAUSE:
                    // PausedState's next state is unavailable by default, so a resume with no scan
                    // during the pause leads to unavailable.
                    setState(mPausedState);
                    break;

                case MSG_ON_BLE_STATE_CHANGED:
                    // Only a report that the radio is off moves the device. A report that it is on
                    // is ignored here.
                    if (!(Boolean) ((Attachments) message.obj).get(ATTACHMENT_BLE_STATE)) {
                        setState(mUnavailableState);
                    }
                    break;

                case MSG_DESTROY:
                    setState(mDestroyedState);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void leave() {
            // Cancels the timer so a stale timeout is not delivered after the machine leaves this
            // state.
            cancelScanTimeout();
        }

        @Override
        public String toString() {
            return "AvailableState";
        }

        @Override
        public int getState() {
            return BleDevice.State.AVAILABLE;
        }
    }

    protected class ConnectingState extends BleDeviceState implements TaskHandler.Listener {
        private TaskHandler mTaskHandler;

        /**
         * Evaluated when initOthers builds the state inside the AbstractBleDevice constructor, so
         * the subclass getTag runs before the subclass's own field initializers.
         */
        private final String TAG = getTag() + ".ConnectingState";

        @Override
        public void enter() {
            if (mTaskHandler == null) {
                mTaskHandler = getTaskHandlerOfConnectingState();
                mTaskHandler.setListener(this);
            }
            notifyListener(BleDevice.UpdateType.STATE, BleDevice.State.CONNECTING);
            mTaskHandler.start();
        }

        @Override
        public void handleMessage(Message message) {
            // The task handler gets first refusal, so a task in progress can claim connection
            // events before the generic handling below sees them.
            if (mTaskHandler.consumeMessage(message)) {
                return;
            }

            switch (message.what) {
                case MSG_SCANNED:
                    updateDeviceAndRssi((Attachments) message.obj, false);
                    break;

                case MSG_ON_CONNECTION_STATE_CHANGE:
                    int status = (Integer) ((Attachments) message.obj).get(ATTACHMENT_GATT_STATUS);
                    int newState = (Integer) ((Attachments) message.obj).get(ATTACHMENT_GATT_STATE);
                    // A failed status or a plain disconnect is fatal here, which turns
                    // auto-connect off. Disconnecting then falls through to its default next
                    // state, unavailable.
                    if (status != BluetoothGatt.GATT_SUCCESS) { // Error
                        notifyError(BleDevice.Error.CONNECT_FAIL, true);
                        setState(mDisconnectingState);
                    } else {
                        if (newState == BluetoothGatt.STATE_CONNECTED) {
                            LogExt.w(AbstractBleDevice.this.getTag(), "why receive BluetoothGatt.STATE_CONNECTED outside ConnectTask");
                        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                            notifyError(BleDevice.Error.CONNECT_FAIL, true);
                            setState(mDisconnectingState);
                        }
                    }
                    break;

                case MSG_DISCONNECT:
                    setState(mDisconnectingState);
                    break;

                case MSG_PAUSE:
                    // Tears down the link first, then pauses with connecting as the resume target,
                    // so resume() reconnects.
                    setState(mDisconnectingState.setNextState(
                            mPausedState.setNextState(mConnectingState)));
                    break;

                case MSG_DESTROY:
                    // The connection is torn down before the machine is destroyed.
                    setState(mDisconnectingState.setNextState(mDestroyedState));
                    break;

                case MSG_ON_BLE_STATE_CHANGED:
                    if (!(Boolean) ((Attachments) message.obj).get(ATTACHMENT_BLE_STATE)) {
                        setState(mDisconnectingState.setNextState(mUnavailableState));
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void leave() {
            // Stops the handler on every exit, whichever transition caused it.
            mTaskHandler.stop();
        }

        @Override
        public String toString() {
            return "ConnectingState";
        }

        @Override
        public void handleTaskOnDone(TaskHandler handler, Task task) {
            AbstractBleDevice.this.handleTaskOnDone(handler, task);
        }

        @Override
        public void handleTaskOnError(TaskHandler handler, Task task, int errorCode) {
            AbstractBleDevice.this.handleTaskOnError(handler, task, errorCode);
        }

        @Override
        public void handleNotification(TaskHandler handler, CharacteristicData characteristicData) {
            AbstractBleDevice.this.handleNotification(handler, characteristicData);
        }

        @Override
        public void onPredefinedTasksOver(TaskHandler.Listener.Result result) {
            LogExt.d(TAG, "onPredefinedTasksOver(" + result + ")");
            // DONE moves on to the connected state. ERROR starts teardown without an error code of
            // its own, since task errors arrive through handleTaskOnError. Other results are
            // ignored.
            switch (result) {
                case DONE:
                    setState(mConnectedState);
                    break;
                case ERROR:
                    setState(mDisconnectingState);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getState() {
            return BleDevice.State.CONNECTING;
        }
    }

    private class ConnectedState extends BleDeviceState implements TaskHandler.Listener {
        private TaskHandler mTaskHandler;

        private final String TAG = getTag() + ".ConnectedState";

        @Override
        public void enter() {
            // Reset on entry because data is reloaded by this state's predefined tasks on every
            // connection.
            mDataLoaded = false;
            if (mTaskHandler == null) {
                mTaskHandler = getTaskHandlerOfConnectedState();
                mTaskHandler.setListener(this);
            }
            // Auto-connect turns on whenever a connection succeeds and the feature is enabled. The
            // listener may therefore get AUTO_CONNECT before STATE CONNECTED.
            setAutoConnect(true);
            notifyListener(BleDevice.UpdateType.STATE, BleDevice.State.CONNECTED);
            mTaskHandler.start();
        }

        @Override
        public void handleMessage(Message message) {
            if (mTaskHandler.consumeMessage(message)) {
                return;
            }

            switch (message.what) {
                case MSG_ON_CONNECTION_STATE_CHANGE:
                    int status = (Integer) ((Attachments) message.obj).get(ATTACHMENT_GATT_STATUS);
                    int newState = (Integer) ((Attachments) message.obj).get(ATTACHMENT_GATT_STATE);
                    // Losing an established link is not fatal, so auto-connect stays on. For
                    // example, a drop leads through disconnecting to unavailable, then a scan to
                    // available, and enter reconnects because isAutoConnect is true.
                    if (status != BluetoothGatt.GATT_SUCCESS) { // Error
                        notifyError(BleDevice.Error.CONNECTED_FAIL, false);
                        setState(mDisconnectingState);
                    } else {
                        if (newState == BluetoothGatt.STATE_CONNECTED) {
                            LogExt.w(AbstractBleDevice.this.getTag(), "why receive BluetoothGatt.STATE_CONNECTED when connected");
                        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                            notifyError(BleDevice.Error.CONNECTED_FAIL, false);
                            setState(mDisconnectingState);
                        }
                    }
                    break;

                case MSG_DISCONNECT:
                    setState(mDisconnectingState);
                    break;

                case MSG_PAUSE:
                    setState(mDisconnectingState.setNextState(
                            mPausedState.setNextState(mConnectingState)));
                    break;

                case MSG_DESTROY:
                    setState(mDisconnectingState.setNextState(mDestroyedState));
                    break;

                case MSG_ON_BLE_STATE_CHANGED:
                    if (!(Boolean) ((Attachments) message.obj).get(ATTACHMENT_BLE_STATE)) {
                        setState(mDisconnectingState.setNextState(mUnavailableState));
                    }
                    break;

                case MSG_FIRMWARE_UPDATE:
                    // A path string wins over a URI. If neither key was set, the task is built
                    // with a null Uri.
                    String filePath = (String) ((Attachments) message.obj).get("attachments.key.string");
                    if (filePath != null) {
                        mTaskHandler.addTask(new FirmwareUpdateTask(filePath));
                    } else {
                        Uri fileUri = (Uri) ((Attachments) message.obj).get("attachments.key.object");
                        mTaskHandler.addTask(new FirmwareUpdateTask(fileUri));
                    }
                    break;

                case MSG_FIRMWARE_UPDATE_CANCEL:
                    mTaskHandler.removeFirmwareUpdateTask();
                    break;

                default:
                    break;
            }
        }

        @Override
        public void leave() {
            // Leaving stops the tasks and clears both the loaded flag and the refresh flag, so
            // data loading and RSSI refreshing must start again after a reconnect.
            mTaskHandler.stop();
            mDataLoaded = false;
            mRefreshRssi = false;
        }

        @Override
        public String toString() {
            return "ConnectedState";
        }

        @Override
        public void handleTaskOnDone(TaskHandler handler, Task task) {
            AbstractBleDevice.this.handleTaskOnDone(handler, task);
        }

        @Override
        public void handleTaskOnError(TaskHandler handler, Task task, int errorCode) {
            AbstractBleDevice.this.handleTaskOnError(handler, task, errorCode);
        }

        @Override
        public void handleNotification(TaskHandler handler, CharacteristicData characteristicData) {
            AbstractBleDevice.this.handleNotification(handler, characteristicData);
        }

        @Override
        public void onPredefinedTasksOver(TaskHandler.Listener.Result result) {
            LogExt.d(TAG, "onPredefinedTasksOver(" + result + ")");
            // DONE marks data as loaded and tells the listener with a null payload. ERROR is
            // reported as a fatal LOAD_DATA_FAIL and tears the link down.
            switch (result) {
                case DONE:
                    mDataLoaded = true;
                    notifyListener(BleDevice.UpdateType.DATA_LOADED, null);
                    break;
                case ERROR:
                    notifyError(BleDevice.Error.LOAD_DATA_FAIL, true);
                    setState(mDisconnectingState);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getState() {
            return BleDevice.State.CONNECTED;
        }
    }

    private class PausedState extends BleDeviceState {
        /**
         * Default resume target. It is reset on leave, so each pause starts from unavailable
         * unless a setNextState call chained into setState chooses another target.
         */
        private BleDeviceState mNextState = mUnavailableState;

        @Override
        public void enter() {
            notifyListener(BleDevice.UpdateType.STATE, BleDevice.State.PAUSED);
        }

        BleDeviceState setNextState(BleDeviceState nextState) {
            mNextState = nextState;
            return this;
        }

        private void resetNextState() {
            mNextState = mUnavailableState;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case MSG_SCANNED:
                    // A scan updates the device and RSSI. It upgrades a target of unavailable to
                    // available, but leaves a connecting target as it is.
                    AbstractBleDevice.this.updateDeviceAndRssi((Attachments) message.obj, true);
                    if (mNextState == mUnavailableState) {
                        setNextState(mAvailableState);
                    }
                    break;

                case MSG_RESUME:
                    // Resume just enters the stored target. The leave callback then resets the
                    // target for the next pause.
                    setState(mNextState);
                    break;

                case MSG_ON_BLE_STATE_CHANGED:
                    // Radio off turns an available target back into unavailable. A connecting
                    // target is kept.
                    if (!(Boolean) ((Attachments) message.obj).get(ATTACHMENT_BLE_STATE)) {
                        if (mNextState == mAvailableState) {
                            setNextState(mUnavailableState);
                        }
                    }
                    break;

                case MSG_DESTROY:
                    setState(mDestroyedState);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void leave() {
            resetNextState();
        }

        @Override
        public String toString() {
            return "PausedState";
        }

        @Override
        public int getState() {
            return BleDevice.State.PAUSED;
        }
    }

    /**
     * Runs the teardown tasks. Once its predefined tasks end, with any result, it enters
     * mNextState. Messages that arrive meanwhile only change that target.
     */
    private class DisconnectingState extends BleDeviceState implements TaskHandler.Listener {
        private TaskHandler mTaskHandler;
        private BleDeviceState mNextState = mUnavailableState;

        private final String TAG = getTag() + ".DisconnectingState";

        BleDeviceState setNextState(BleDeviceState nextState) {
            mNextState = nextState;
            return this;
        }

        private void resetNextState() {
            mNextState = mUnavailableState;
        }

        @Override
        public void enter() {
            if (mTaskHandler == null) {
                mTaskHandler = getTaskHandlerOfDisconnectingState();
                mTaskHandler.setListener(this);
            }
            notifyListener(BleDevice.UpdateType.STATE, BleDevice.State.DISCONNECTING);
            mTaskHandler.start();
        }

        @Override
        public void handleMessage(Message message) {
            if (mTaskHandler.consumeMessage(message)) {
                return;
            }

            switch (message.what) {
                case MSG_PAUSE:
                    // An available target becomes paused with paused's current target. An
                    // unavailable target becomes paused with an explicit unavailable target.
                    // Paused or destroyed targets are left as they are.
                    if (mNextState == mAvailableState) {
                        setNextState(mPausedState);
                    } else if (mNextState == mUnavailableState) {
                        setNextState(mPausedState.setNextState(mUnavailableState));
                    }
                    break;

                case MSG_RESUME:
                    // Resuming before teardown ends skips the pause entirely. For example, a pause
                    // from connected sets the target to paused with next connecting, and this then
                    // changes the target to connecting directly.
                    if (mNextState == mPausedState) {
                        setNextState(mPausedState.mNextState);
                    }
                    break;

                case MSG_DESTROY:
                    // Destroy overrides any earlier target.
                    setNextState(mDestroyedState);
                    break;

                case MSG_ON_BLE_STATE_CHANGED:
                    // Radio off retargets available to unavailable, and paused to paused with an
                    // unavailable target.
                    if (!(Boolean) ((Attachments) message.obj).get(ATTACHMENT_BLE_STATE)) {
                        if (mNextState == mAvailableState) {
                            setNextState(mUnavailableState);
                        } else if (mNextState == mPausedState) {
                            setNextState(mPausedState.setNextState(mUnavailableState));
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void leave() {
            // Resets the target so the next teardown defaults to unavailable unless its caller
            // sets one.
            mTaskHandler.stop();
            resetNextState();
        }

        @Override
        public String toString() {
            return "DisconnectingState";
        }

        /**
         * Task results during teardown are ignored. Only the end of the predefined tasks matters.
         */
        @Override
        public void handleTaskOnDone(TaskHandler handler, Task task) {
        }

        @Override
        public void handleTaskOnError(TaskHandler handler, Task task, int errorCode) {
        }

        @Override
        public void handleNotification(TaskHandler handler, CharacteristicData characteristicData) {
        }

        @Override
        public void onPredefinedTasksOver(TaskHandler.Listener.Result result) {
            LogExt.d(TAG, "onPredefinedTasksOver(" + result + ")");
            // The transition happens whatever the result, so a failed teardown still reaches its
            // target state.
            setState(mNextState);
        }

        @Override
        public int getState() {
            return BleDevice.State.DISCONNECTING;
        }
    }

    /**
     * Terminal state. It has no way out and drops every message.
     */
    private class DestroyedState extends BleDeviceState {

        @Override
        public void enter() {
            notifyListener(BleDevice.UpdateType.STATE, BleDevice.State.DESTROYED);
            if (mQuitLooperWhenDestroy) {
                // With quitSafely, messages already due are still delivered, later delayed ones
                // are discarded, and posts after the quit are not delivered.
                mHandler.getLooper().quitSafely();
            }
        }

        @Override
        public void handleMessage(Message message) {
        }

        @Override
        public void leave() {
        }

        @Override
        public String toString() {
            return "DestroyedState";
        }

        @Override
        public int getState() {
            return BleDevice.State.DESTROYED;
        }
    }
}
