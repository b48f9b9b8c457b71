/*
 * Wraps one BluetoothDevice and its BluetoothGatt connection. Each BluetoothGattCallback event
 * goes to a single BleCallback, either as CharacteristicData or as raw values. When a
 * BluetoothGatt call returns false, the same callback fires with GATT_FAILURE. Bond creation and
 * removal are not run directly: the reason is stored, the shared RequestHandler is asked for a
 * turn, and the bond call happens in onRequestAllowed once a request id has arrived. That request
 * is released through finishRequest when the bond settles, when the bond call fails, or on
 * disconnect or close. setBluetoothDevice and setCallback must be called before connecting or
 * bonding, since those paths read mDevice and mBleCallback without null checks.
 */
package com.zalrirel.android.ble.base.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.zalrirel.android.ble.base.profile.base.Characteristic;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.ble.base.util.BluetoothUtils;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Implements RequestHandler.Callback so the handler can hand back an id for a raised request and
 * later signal that the bond operation may proceed.
 */
public class SimpleBleConnector implements BleConnector, RequestHandler.Callback {
    public static final String TAG = "SimpleBleConnector";

    /**
     * Records which bond operation a raised request is for, so onRequestAllowed knows which call
     * to make.
     */
    private enum RequestReason {
        CREATE_BOND,
        REMOVE_BOND,
    }

    private Context mContext;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private BleCallback mBleCallback;
    private final RequestHandler mRequestHandler;
    /**
     * Id of the request currently held from mRequestHandler, or -1 when none; finishRequest treats
     * any negative value as nothing to release.
     */
    private long mRequestId = -1;
    private RequestReason mRequestReason;

    public SimpleBleConnector(Context context, RequestHandler requestHandler) {
        mContext = context;
        mRequestHandler = requestHandler;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mGatt;
    }

    /**
     * Receives events for the connection opened in connect; every handler logs and forwards to
     * mBleCallback, so a null callback makes these throw NullPointerException.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Packs the service UUID, characteristic UUID and value into a CharacteristicData, so
            // the listener gets all three together instead of the live characteristic.
            CharacteristicData characteristicData = new CharacteristicData(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
            LogExt.d(TAG, "onCharacteristicChanged(., " + characteristicData.mCharUuid + ", " + Utils.toHexString(characteristicData.mValue) + ")");
            mBleCallback.onCharacteristicChange(characteristicData);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            CharacteristicData characteristicData = new CharacteristicData(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
            LogExt.d(TAG, "onCharacteristicRead(., " + characteristicData.mCharUuid + ", " + Utils.toHexString(characteristicData.mValue) + ", " + status + ")");
            mBleCallback.onCharacteristicRead(characteristicData, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            CharacteristicData characteristicData = new CharacteristicData(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
            LogExt.d(TAG, "onCharacteristicWrite(., " + characteristicData.mCharUuid + ", " + Utils.toHexString(characteristicData.mValue) + ", " + status + ")");
            mBleCallback.onCharacteristicWrite(characteristicData, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            LogExt.d(TAG, "onConnectionStateChange(., " + status + ", " + newState + ")");
            mBleCallback.onConnectionStateChange(status, newState);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogExt.d(TAG, "onDescriptorRead(., " + descriptor.getCharacteristic().getUuid() + ", " + descriptor.getUuid() + ", " + status + ")");
            mBleCallback.onDescriptorRead(descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            LogExt.d(TAG, "onDescriptorWrite(., " + descriptor.getCharacteristic().getUuid() + ", " + descriptor.getUuid() + ", " + status + ")");
            mBleCallback.onDescriptorWrite(descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            LogExt.v(TAG, "onReadRemoteRssi(" + rssi + ", " + status + ")");
            mBleCallback.onReadRemoteRssi(rssi, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            LogExt.d(TAG, "onServicesDiscovered(..., " + status + ")");
            mBleCallback.onServicesDiscovered(status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            LogExt.d(TAG, "onMtuChanged(..., " + mtu + ", " + status + ")");
            mBleCallback.onMtuChanged(mtu, status);
        }
    };

    @Override
    public void setCallback(BleCallback callback) {
        mBleCallback = callback;
    }

    @Override
    public void setBluetoothDevice(BluetoothDevice device) {
        mDevice = device;
    }

    @Override
    public int getBondState() {
        return mDevice.getBondState();
    }

    @Override
    public int getConnectionState() {
        return BluetoothUtils.getConnectionState(mContext, mDevice);
    }

    @Override
    public void createBond() {
        LogExt.d(TAG, "createBond()");
        // Worked cases: BOND_NONE raises a request and bonding starts later in onRequestAllowed;
        // BOND_BONDING does nothing because a bond is already under way; BOND_BONDED reports
        // success at once without touching the handler; any other value throws.
        switch (mDevice.getBondState()) {
            case BluetoothDevice.BOND_NONE:
                mRequestReason = RequestReason.CREATE_BOND;
                mRequestHandler.raiseRequest(this);
                break;
            case BluetoothDevice.BOND_BONDING:
                break;
            case BluetoothDevice.BOND_BONDED:
                mBleCallback.onBondStateChange(BluetoothGatt.GATT_SUCCESS, BluetoothDevice.BOND_BONDED);
                break;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Single entry point used by onRequestAllowed for the public BluetoothDevice.createBond call.
     */
    private boolean createBondInternal() {
        return createBond19();
    }

    private boolean createBond19() {
        return mDevice.createBond();
    }

    /**
     * Reaches createBond through reflection; any exception is logged and turned into false.
     */
    private boolean createBond18() {
        try {
            Method m = mDevice.getClass().getMethod("createBond", (Class[]) null);
            return (Boolean) m.invoke(mDevice, (Object[]) null);
        } catch (Exception e) {
            LogExt.e(TAG, "", e);
        }
        return false;
    }

    @Override
    public void removeBond() {
        LogExt.d(TAG, "removeBond()");
        // Mirror of createBond: BOND_NONE reports success at once, while both BOND_BONDING and
        // BOND_BONDED raise a request, so a bond still in progress can also be removed.
        switch (mDevice.getBondState()) {
            case BluetoothDevice.BOND_NONE:
                mBleCallback.onBondStateChange(BluetoothGatt.GATT_SUCCESS, BluetoothDevice.BOND_NONE);
                break;
            case BluetoothDevice.BOND_BONDING:
            case BluetoothDevice.BOND_BONDED:
                mRequestReason = RequestReason.REMOVE_BOND;
                mRequestHandler.raiseRequest(this);
                break;
            default:
                throw new RuntimeException();
        }
    }

    // removeBond is a hidden BluetoothDevice method, so it is called via reflection
    private boolean removeBondInternal() {
        try {
            Method m = mDevice.getClass().getMethod("removeBond", (Class[]) null);
            // A missing method or a failed invocation lands in the catch and yields false, which
            // onRequestAllowed reports as GATT_FAILURE.
            return (Boolean) m.invoke(mDevice, (Object[]) null);
        } catch (Exception e) {
            LogExt.e(TAG, "", e);
        }
        return false;
    }

    @Override
    public void onBondStateChanged(int newState) {
        // Ignores bond changes that arrive before any device has been set.
        if (mDevice == null) {
            return;
        }
        // BOND_BONDING is an intermediate state and is skipped; only a final state reports and
        // releases the held request, and the reported state is read from the device again.
        if (newState == BluetoothDevice.BOND_NONE || newState == BluetoothDevice.BOND_BONDED) {
            mBleCallback.onBondStateChange(BluetoothGatt.GATT_SUCCESS, mDevice.getBondState());
            finishRequest();
        }
    }

    @Override
    public void connect() {
        LogExt.d(TAG, "connect()");
        // Only one connection object per connector: close must run and clear mGatt before connect
        // can be called again.
        if (mGatt != null) {
            throw new RuntimeException("why connect when mGatt != null");
        }
        // With autoConnect false this is a direct connection attempt; its outcome arrives in
        // mGattCallback.onConnectionStateChange.
        mGatt = mDevice.connectGatt(mContext, false, mGattCallback);
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services
    @Override
    public boolean refreshDeviceCache() {
        try {
            // If connect has not run, gatt is null and the resulting NullPointerException is
            // caught, so the method returns false.
            BluetoothGatt gatt = mGatt;
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                return ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
            }
        } catch (Exception e) {
            LogExt.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    @Override
    public void disconnect() {
        LogExt.d(TAG, "disconnect()");
        // Releases any held bond request first, so the handler is not left waiting on a bond
        // result after the link drops.
        finishRequest();
        if (mGatt != null) {
            // mGatt is kept after disconnect, so close must still run before another connect.
            mGatt.disconnect();
        }
    }

    @Override
    public void close() {
        LogExt.d(TAG, "close()");
        finishRequest();
        if (mGatt != null) {
            mGatt.close();
            // Clearing the field is what lets a later connect succeed.
            mGatt = null;
        }
    }

    @Override
    public void discoverServices() {
        LogExt.d(TAG, "discoverServices()");
        // A false return means the request was not started, so the failure is reported here and
        // listeners still receive an onServicesDiscovered answer.
        if (!mGatt.discoverServices()) {
            mBleCallback.onServicesDiscovered(BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public BluetoothGattService getService(UUID uuid) {
        return mGatt.getService(uuid);
    }

    @Override
    public BluetoothGattCharacteristic get(Characteristic characteristic) {
        // Looks up the live characteristic by service and characteristic UUID and sets the profile
        // value on it, ready for writeCharacteristic. If the service is not among the discovered
        // services, getService returns null and this throws.
        BluetoothGattCharacteristic bluetoothGattCharacteristic =
                mGatt.getService(characteristic.getService().getUuid()).getCharacteristic(
                        characteristic.getUuid());
        bluetoothGattCharacteristic.setValue(characteristic.getValue());
        return bluetoothGattCharacteristic;
    }

    @Override
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        LogExt.d(TAG, "readCharacteristic(" + characteristic.getUuid() + ")");
        // Same pattern as discoverServices: a call that could not start is reported immediately as
        // a read with GATT_FAILURE and the characteristic's current value.
        if (!mGatt.readCharacteristic(characteristic)) {
            CharacteristicData characteristicData =
                    new CharacteristicData(characteristic.getService().getUuid(),
                            characteristic.getUuid(), characteristic.getValue());
            mBleCallback.onCharacteristicRead(characteristicData, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void readDescriptor(BluetoothGattDescriptor descriptor) {
        LogExt.d(TAG, "readDescriptor(" + descriptor.getUuid() + ")");
        if (!mGatt.readDescriptor(descriptor)) {
            mBleCallback.onDescriptorRead(descriptor, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void readRemoteRssi() {
        LogExt.v(TAG, "readRemoteRssi()");
        if (!mGatt.readRemoteRssi()) {
            // -1 is passed as the RSSI because no reading exists when the request could not be
            // started.
            mBleCallback.onReadRemoteRssi(-1, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        LogExt.d(TAG, "setCharacteristicNotification(" + characteristic.getUuid() + ", " + enabled + ")");
        // The result is returned directly, unlike the read and write methods, which report a false
        // return through mBleCallback.
        return mGatt.setCharacteristicNotification(characteristic, enabled);
    }

    @Override
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        LogExt.d(TAG, "writeCharacteristic(" + characteristic.getUuid() + ", " + Utils.toHexString(characteristic.getValue()) + ")");
        if (!mGatt.writeCharacteristic(characteristic)) {
            CharacteristicData characteristicData =
                    new CharacteristicData(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
            mBleCallback.onCharacteristicWrite(characteristicData, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void writeDescriptor(BluetoothGattDescriptor descriptor) {
        LogExt.d(TAG, "writeDescriptor(" + descriptor.getCharacteristic().getUuid() + ", " + descriptor.getUuid() + ")");
        if (!mGatt.writeDescriptor(descriptor)) {
            LogExt.d(TAG, "BluetoothGatt.writeDescriptor(...) return false");
            mBleCallback.onDescriptorWrite(descriptor, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void writeDescriptorWithWriteType(BluetoothGattDescriptor descriptor, int writeType) {
        LogExt.d(TAG, "writeDescriptorWithWriteType(" + descriptor.getCharacteristic().getUuid() + ", "
                + descriptor.getUuid() + ", " + writeType + ")");
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        // The write type is set on the parent characteristic only for this descriptor write. For
        // example, an original type of 2 (default) becomes 1 (no response) for the call and then
        // goes back to 2.
        int originalWriteType = characteristic.getWriteType();
        LogExt.d(TAG, "originalWriteType is " + originalWriteType);
        characteristic.setWriteType(writeType);
        boolean result = mGatt.writeDescriptor(descriptor);
        // Restored before the result is checked, so the characteristic ends unchanged whether the
        // write started or not.
        characteristic.setWriteType(originalWriteType);
        if (!result) {
            LogExt.d(TAG, "BluetoothGatt.writeDescriptor(...) return false");
            mBleCallback.onDescriptorWrite(descriptor, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public boolean requestConnectionPriority(int connectionPriority) {
        return mGatt.requestConnectionPriority(connectionPriority);
    }

    @Override
    public boolean requestMtu(int mtu) {
        return mGatt.requestMtu(mtu);
    }

    @Override
    public void onRequestIdGenerated(long requestId) {
        // Stored so onRequestAllowed can check that a request is held and finishRequest can
        // release it.
        mRequestId = requestId;
    }

    @Override
    public void onRequestAllowed() {
        LogExt.d(TAG, "onRequestAllowed()");
        // A negative id means no id was received for the raised request, which is treated as a
        // fatal ordering error.
        if (mRequestId < 0) {
            throw new RuntimeException("mRequestId = " + mRequestId);
        }
        switch (mRequestReason) {
            case CREATE_BOND:
                LogExt.d(TAG, "CREATE_BOND");
                // On a false return the failure is reported and the request released here. On
                // success the request stays held until onBondStateChanged sees BOND_NONE or
                // BOND_BONDED, or until disconnect or close.
                if (!createBondInternal()) {
                    mBleCallback.onBondStateChange(BluetoothGatt.GATT_FAILURE, BluetoothDevice.BOND_NONE);
                    finishRequest();
                }
                break;
            case REMOVE_BOND:
                LogExt.d(TAG, "REMOVE_BOND");
                if (!removeBondInternal()) {
                    // Reports the device's current bond state, which may still be BOND_BONDING or
                    // BOND_BONDED because removal did not start.
                    mBleCallback.onBondStateChange(BluetoothGatt.GATT_FAILURE, mDevice.getBondState());
                    finishRequest();
                }
                break;
        }
    }

    private void finishRequest() {
        if (mRequestId >= 0) {
            // The id is copied and the field reset before the handler is called, so any later
            // call, including one re-entered from the handler, finds -1 and does nothing; for
            // example, id 7 is released once.
            long requestId = mRequestId;
            mRequestId = -1;
            mRequestHandler.finishRequest(requestId);
        }
    }
}
