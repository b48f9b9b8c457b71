package com.zalrirel.android.ble.base.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.zalrirel.android.ble.base.connector.BleConnector;
import com.zalrirel.android.ble.base.profile.base.Profile;

/**
 * The BLE Device.
 */
public interface BleDevice {

    /**
     * The Error.
     */
    public static class Error {

        /**
         * Error codes start at 20000 so they never overlap the UpdateType codes at 10000; a
         * subclass continues the scheme with its own base, such as 20100 for password errors,
         * leaving 100 slots for each level.
         */
        private static final int START_INDEX = 20000;
        /**
         * connect fail.
         */
        public static final int CONNECT_FAIL = START_INDEX + 0;
        /**
         * connected fail.
         */
        public static final int CONNECTED_FAIL = START_INDEX + 1;
        /**
         * firmware update fail.
         */
        public static final int FIRMWARE_UPDATE_FAIL = START_INDEX + 2;
        /**
         * service compatibility error.
         */
        public static final int SERVICE_COMPATIBILITY_FAIL = START_INDEX + 3;
        /**
         * create bond fail.
         */
        public static final int CREATE_BOND_FAIL = START_INDEX + 4;
        /**
         * load data fail.
         */
        public static final int LOAD_DATA_FAIL = START_INDEX + 5;
        /**
         * remove bond fail.
         */
        public static final int REMOVE_BOND_FAIL = START_INDEX + 6;
    }

    /**
     * The Update Type.
     */
    public static class UpdateType {

        /**
         * Update types start at 10000, apart from the error range at 20000, so a listener can tell
         * the two kinds of code apart; AbstractPasswordBleDevice.UpdateType continues from 10100.
         */
        private static final int START_INDEX = 10000;
        /**
         * state update.
         */
        public static final int STATE = START_INDEX + 0;
        /**
         * error update.
         */
        public static final int ERROR = START_INDEX + 1;
        /**
         * Rssi update.
         */
        public static final int RSSI = START_INDEX + 2;
        /**
         * Name update.
         */
        public static final int NAME = START_INDEX + 3;
        /**
         * Software version update.
         */
        public static final int SOFTWARE_REVISION = START_INDEX + 4;
        /**
         * Firmware update progress update.
         */
        public static final int FIRMWARE_UPDATE_PROGRESS = START_INDEX + 5;
        /**
         * Hardware version update.
         */
        public static final int HARDWARE_REVISION = START_INDEX + 6;
        /**
         * All data loaded update.
         */
        public static final int DATA_LOADED = START_INDEX + 7;
        /**
         * FirmwareRevision update.
         */
        public static final int FIRMWARE_REVISION = START_INDEX + 8;
        /**
         * auto connect update.
         */
        public static final int AUTO_CONNECT = START_INDEX + 9;
    }

    /**
     * The State.
     */
    public static class State {

        /**
         * unavailable.
         */
        public static final int UNAVAILABLE = 0;
        /**
         * available.
         */
        public static final int AVAILABLE = 1;
        /**
         * connecting.
         */
        public static final int CONNECTING = 2;
        /**
         * connected.
         */
        public static final int CONNECTED = 3;
        /**
         * paused.
         */
        public static final int PAUSED = 4;
        /**
         * disconnecting.
         */
        public static final int DISCONNECTING = 5;
        /**
         * destroyed.
         */
        public static final int DESTROYED = 6;
    }

    /**
     * Listener.
     */
    public interface Listener {
        /**
         * Listener update.
         *
         * @param device BleDevice.
         * @param type UpdateType.
         * @param object Object.
         */
        void onUpdate(final BleDevice device, final int type, final Object object);
    }

    /**
     * Get the BleConnector.
     *
     * @return BleConnector.
     */
    BleConnector getConnector();

    /**
     * Get the Handler.
     *
     * @return Handler.
     */
    Handler getHandler();

    /**
     * Get the context.
     *
     * @return Context.
     */
    Context getContext();

    /**
     *  Init Connector.
     *
     * @param connector BleConnector.
     */
    void initConnector(final BleConnector connector);

    /**
     * Initialize the listener.
     *
     * @param l Listener.
     */
    void initListener(final Listener l);
    /**
     * Get the listener.
     *
     * @return listener;
     */
    Listener getListener();
    /**
     * Get the device name.
     * @return  name
     */
    String getName();
    /**
     * Get the device address.
     * @return  address
     */
    String getAddress();
    /**
     * Get the Rssi.
     *
     * @return Rssi.
     */
    int getRssi();
    /**
     * Get the device state.
     * @return  state
     */
    int getState();
    /**
     * Get the SoftwareRevision.
     * @return   SoftwareRevision
     */
    String getSoftwareRevision();
    /**
     * Get the HardwareRevision.
     * @return  HardwareRevision
     */
    String getHardwareRevision();

    /**
     * Get the FirmwareRevision.
     * @return FirmwareRevision
     */
    String getFirmwareRevision();

    /**
     * Get the Profile.
     * @return Profile
     */
    Profile getProfile();
    /**
     * Judge the device is connected.
     * @return  true is connected.
     */
    boolean isConnected();

    /**
     * Judge the device is available.
     * @return  true is available.
     */
    boolean isAvailable();

    /**
     * Judge the device is auto connect.
     * @return  true is auto connect.
     */
    boolean isAutoConnect();

    /**
     * Set the device auto connect.
     * @param autoConnect auto connect.
     */
    void setAutoConnect(final boolean autoConnect);
    /**
     * Set whether to refresh the rssi.
     *
     * @param refresh refresh rssi.
     */
    void setRefreshRssi(final boolean refresh);
    /**
     * connect the device.
     */
    void connect();
    /**
     * disconnect the device.
     */
    void disconnect();

    /**
     * destroy the device.
     */
    void destroy();
    /**
     * pause the device.
     */
    void pause();
    /**
     * resume the device.
     */
    void resume();

    /**
     * On Scanned.
     *
     * @param device  BluetoothDevice.
     * @param rssi Rssi.
     */
    void onScanned(final BluetoothDevice device, final int rssi);

    /**
     * start FirmwareUpdate.
     * @param file The path of file.
     */
    void startFirmwareUpdate(final String file);
    /**
     * cancel FirmwareUpdate.
     */
    void cancelFirmwareUpdate();

    /**
     * start FirmwareUpdate.
     * @param uri The path of file Uri.
     */
    void startFirmwareUpdate(final Uri uri);

    /**
     * create bond status changed,make notify.
     *
     * @param bondState bondState.
     */
    void onBondStateChanged(final int bondState);

    /**
     * Ble status changed,make notify.
     *
     * @param isOn is ble on.
     */
    void onBleStateChanged(boolean isOn);
    /**
     * Notify an error.
     *
     * @param type type.
     * @param fatal  is fatal error.
     */
    void notifyError(int type, boolean fatal);
    /**
     * notify the listener update device.
     * @param type UpdateType.
     * @param object Object.
     */
    void notifyListener(final int type, final Object object);

    /**
     * has extra data.
     *
     * @return true for has.
     */
    boolean hasRecord();

    /**
     * Set whether the device has extra data.
     *
     * @param hasRecord hasRecord.
     */
    void setHasRecord(boolean hasRecord);


}
