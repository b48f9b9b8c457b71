/*
 * A bound Android service that keeps a map of BLE devices keyed by address. The map is filled from
 * a device database at creation and grows as the scanner reports unknown addresses. Subclasses
 * supply the tag, the two device factories and the broadcast UUID filters, and may override the
 * database, connector, looper and save hooks. Scanning runs only while Bluetooth is on and a scan
 * has been requested. A broadcast receiver tracks adapter state and forwards bond changes to
 * mapped devices. Device updates are saved on connection (when there is no record yet, or when
 * forced) and on name change. Updates, additions and deletions are then passed on to every
 * registered listener.
 */
package com.zalrirel.android.app.base.service.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.zalrirel.android.app.base.service.db.DefaultDeviceData;
import com.zalrirel.android.app.base.service.db.DefaultDeviceDatabase;
import com.zalrirel.android.app.base.service.db.DeviceData;
import com.zalrirel.android.app.base.service.db.DeviceDatabase;
import com.zalrirel.android.ble.base.connector.BleConnector;
import com.zalrirel.android.ble.base.connector.DefaultRequestHandler;
import com.zalrirel.android.ble.base.connector.RequestHandler;
import com.zalrirel.android.ble.base.connector.SimpleBleConnector;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.scanner.BleScanner;
import com.zalrirel.android.ble.base.scanner.RestartableBleScanner;
import com.zalrirel.android.ble.base.util.BluetoothUtils;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class AbstractDeviceService extends Service implements BleDevice.Listener, BleScanner.Listener {

    /**
     * Lets clients bound in the same process reach this service instance directly.
     */
    public class LocalBinder extends Binder {
        public AbstractDeviceService getService() {
            return AbstractDeviceService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Each access locks on the list itself. The notify methods hold that lock while calling
     * listeners, so a callback must not register or unregister on the same thread: the for-each
     * loop would then fail on the modified list.
     */
    private final ArrayList<DeviceServiceListener> mListenerList = new ArrayList<DeviceServiceListener>();

    protected BleScanner mDeviceScanner;
    protected HashMap<String, BleDevice> mDeviceMap;
    protected DeviceDatabase mDeviceDb;

    private DefaultRequestHandler mRequestHandler;

    /**
     * Starts false, so the first setBluetoothState(true) from onCreate takes effect, while a false
     * at startup returns early without touching the scanner.
     */
    private boolean mBluetoothOn;
    /**
     * Scanning intent set by startScan and cleared by stopScan. The scanner runs only when this
     * and mBluetoothOn are both true.
     */
    private boolean mStartScanRequested;

    protected abstract String getTag(); // for getting explicit tag string

    /**
     * Rebuilds a device from a stored record; the second overload builds one from a scan result
     * with its UUID, RSSI and availability flag.
     */
    protected abstract BleDevice createDevice(Context context, DeviceData deviceData, Looper looper, boolean quitLooperWhenDestroy); // for restoring
    protected abstract BleDevice createDevice(Context context, UUID broadcastUuid, BluetoothDevice btDevice, int rssi, boolean available, Looper looper, boolean quitLooperWhenDestroy); // for scanning

    protected abstract List<UUID> getDeviceBroadcastUuidList();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        LogExt.d(getTag(), "onCreate()");

        // The map and database must exist before the scanner and receiver can deliver callbacks
        // that read them. setBluetoothState runs last because it may start the scanner.
        initDeviceList();
        initDeviceScanner();
        registerReceiver();

        setBluetoothState(BluetoothUtils.isBluetoothEnabled(this));
    }

    protected void initDeviceList() {
        mDeviceMap = new HashMap<String, BleDevice>();
        mDeviceDb = createDeviceDatabaseInstance(this);
        List<DeviceData> list = mDeviceDb.getDeviceDataList();
        // Each stored record becomes a device keyed by its address; a later record with the same
        // address replaces the earlier entry.
        for (DeviceData deviceData : list) {
            BleDevice device = createAndInitDevice(deviceData);
            mDeviceMap.put(device.getAddress(), device);
        }
    }

    /* start device related methods */
    protected DeviceDatabase createDeviceDatabaseInstance(Context context) {
        return new DefaultDeviceDatabase(context);
    }

    private BleDevice createAndInitDevice(DeviceData deviceData) {
        // Restored devices get a connector without a BluetoothDevice, unlike the scan path, which
        // binds the scanned BluetoothDevice to the connector.
        BleDevice device = createDevice(AbstractDeviceService.this, deviceData, getDeviceLooper(), needQuitDeviceLooperWhenDestroy());
        device.initListener(AbstractDeviceService.this);
        BleConnector bleConnector = createBleConnector();
        device.initConnector(bleConnector);
        return device;
    }

    protected BleConnector createBleConnector() {
        return new SimpleBleConnector(this, getRequestHandler());
    }

    /**
     * Created lazily on the main looper and shared by the connectors of all devices.
     */
    protected RequestHandler getRequestHandler() {
        if (mRequestHandler == null) {
            mRequestHandler = new DefaultRequestHandler(getMainLooper());
        }
        return mRequestHandler;
    }

    /**
     * Defaults to the main looper with no quitting. A subclass that hands devices its own looper
     * can override needQuitDeviceLooperWhenDestroy and handleDeviceLooperIfNeed, which onDestroy
     * calls after every device is destroyed.
     */
    protected Looper getDeviceLooper() {
        return getMainLooper();
    }

    protected boolean needQuitDeviceLooperWhenDestroy() {
        return false;
    }

    protected void handleDeviceLooperIfNeed() { }
    /* end device related methods */

    protected void initDeviceScanner() {
        mDeviceScanner = new RestartableBleScanner(this);
        mDeviceScanner.setListener(this);
        // Copies the subclass's UUID list before passing it to the scanner as its filters.
        List<UUID> uuidList = new ArrayList<UUID>();
        uuidList.addAll(getDeviceBroadcastUuidList());
        mDeviceScanner.setFilters(uuidList);
    }

    /* start register receiver related methods */
    protected void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, intentFilter);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogExt.d(getTag(), "onReceive(" + context + ", " + intent + ")");
            if (intent == null) {
                LogExt.e(getTag(), "intent is null");
                return;
            }
            if (intent.getAction() == null) {
                LogExt.e(getTag(), "action is null");
                return;
            }

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                if (intent.getExtras() == null) {
                    LogExt.e(getTag(), "bundle is null");
                    return;
                }
                // A missing state gives -1, which falls to the ignored default branch, as does
                // STATE_TURNING_ON. TURNING_OFF counts as off, so scanning stops before the
                // adapter is fully down.
                int command = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE, -1);
                switch (command) {
                    case BluetoothAdapter.STATE_ON: {
                        setBluetoothState(true);
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_OFF: {
                        setBluetoothState(false);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btDevice == null) {
                    LogExt.e(getTag(), "device is null");
                    return;
                }
                // Bond changes for addresses not in the map are ignored.
                BleDevice device = mDeviceMap.get(btDevice.getAddress());
                if (device == null) {
                    LogExt.d(getTag(), "no mapped device found");
                    return;
                }
                // A missing bond extra is treated as BOND_NONE.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                device.onBondStateChanged(state);
            }
        }
    };

    /**
     * Does nothing if the state is unchanged. Going on starts the scanner only if a scan was
     * requested. Going off stops the scanner and tells each device BLE is off; devices get no
     * matching call when it comes back on.
     */
    protected void setBluetoothState(boolean on) {
        LogExt.d(getTag(), "setBluetoothState(" + on + ")");
        if (mBluetoothOn == on) {
            return;
        }
        mBluetoothOn = on;
        if (mBluetoothOn) {
            startScannerIfNeed();
        } else {
            mDeviceScanner.stopScan();
            for (BleDevice device : mDeviceMap.values()) {
                device.onBleStateChanged(false);
            }
        }
    }
    /* end register receiver related methods */

    private void startScannerIfNeed() {
        if (mBluetoothOn && mStartScanRequested) {
            mDeviceScanner.startScan();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogExt.d(getTag(), "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
        // START_STICKY asks the system to recreate the service after it is killed, which restores
        // the device list from the database through onCreate.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogExt.d(getTag(), "onDestroy()");

        // The receiver goes first so no Bluetooth broadcast reaches devices being torn down. The
        // database closes last, after the devices have finished.
        unregisterReceiver();
        mDeviceScanner.destroy();
        for (BleDevice device : mDeviceMap.values()) {
            device.destroy();
        }
        handleDeviceLooperIfNeed();

        if (mDeviceDb != null) {
            mDeviceDb.close();
        }
    }

    private void unregisterReceiver() {
        unregisterReceiver(mReceiver);
    }

    public void startScan() {
        LogExt.d(getTag(), "startScan()");
        // If Bluetooth is off, the request is kept and the scanner starts on the next switch to
        // on.
        mStartScanRequested = true;
        startScannerIfNeed();
    }

    public void stopScan() {
        LogExt.d(getTag(), "stopScan()");
        // Clears the request and stops the scanner whatever the Bluetooth state.
        mStartScanRequested = false;
        mDeviceScanner.stopScan();
    }

    public void registerListener(DeviceServiceListener listener) {
        LogExt.d(getTag(), "registerListener(" + listener + ")");
        synchronized (mListenerList) {
            mListenerList.add(listener);
        }
    }

    public void unregisterListener(DeviceServiceListener listener) {
        LogExt.d(getTag(), "unregisterListener(" + listener + ")");
        synchronized (mListenerList) {
            mListenerList.remove(listener);
        }
    }

    /**
     * Returns a new list, so callers can change it without touching the map.
     */
    public List<BleDevice> getDeviceList() {
        LogExt.d(getTag(), "getDeviceList()");
        List<BleDevice> deviceList = new ArrayList<BleDevice>();
        deviceList.addAll(mDeviceMap.values());
        return deviceList;
    }

    /**
     * Leaves mStartScanRequested as it is, so resume restarts scanning only if a scan is still
     * requested and Bluetooth is on.
     */
    public void pause() {
        LogExt.d(getTag(), "pause()");
        mDeviceScanner.stopScan();
        for (BleDevice device : mDeviceMap.values()) {
            device.pause();
        }
    }

    public void resume() {
        LogExt.d(getTag(), "resume()");
        startScannerIfNeed();
        for (BleDevice device : mDeviceMap.values()) {
            device.resume();
        }
    }

    /* start device listener related methods (other than scanning) */
    @Override
    public void onUpdate(BleDevice device, int what, Object extra) {
        LogExt.v(getTag(), "onUpdate(" + device + ", " + what + ", " + extra + ")");
        switch (what) {
            case BleDevice.UpdateType.STATE: {
                // For STATE updates the extra must be an Integer state, otherwise the cast throws.
                int state = (Integer) extra;
                switch (state) {
                    case BleDevice.State.CONNECTED: {
                        // Saves on a device's first connection without a record, or on every
                        // connection if a subclass forces it.
                        if (forceSavingDeviceWhenConnected() || !device.hasRecord()) {
                            save(device);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case BleDevice.UpdateType.NAME: {
                save(device);
                break;
            }
            default: {
                break;
            }
        }
        // Listeners hear every update, after any save above has run.
        notifyDeviceUpdated(device, what, extra);
    }

    protected boolean forceSavingDeviceWhenConnected() {
        return false;
    }

    /**
     * Marking hasRecord stops later connections from saving again. Without a database the device
     * is neither saved nor marked.
     */
    protected void save(BleDevice device) {
        if (mDeviceDb != null) {
            DeviceData data = generateDeviceData(device);
            mDeviceDb.save(data);
            device.setHasRecord(true);
        }
    }

    protected DeviceData generateDeviceData(BleDevice device) {
        return new DefaultDeviceData(device.getName(), device.getAddress(), DefaultDeviceData.DeviceType.DEFAULT.toString());
    }

    private void notifyDeviceUpdated(BleDevice device, int what, Object extra) {
        synchronized (mListenerList) {
            for (DeviceServiceListener listener : mListenerList) {
                listener.onDeviceUpdated(device, what, extra);
            }
        }
    }
    /* end device listener related methods (other than scanning) */


    /* start scan related methods (scanning) */
    @Override
    public void onDeviceScanned(BluetoothDevice btDevice, UUID uuid, int rssi) {
        // A known address only forwards the new scan result. An unknown one creates an available
        // device, maps it and tells listeners it was added.
        if (mDeviceMap.containsKey(btDevice.getAddress())) {
            mDeviceMap.get(btDevice.getAddress()).onScanned(btDevice, rssi);
        } else {
            BleDevice device = createAndInitDevice(uuid, btDevice, rssi);
            mDeviceMap.put(device.getAddress(), device);
            notifyDeviceAdded(device);
        }
    }

    protected BleDevice createAndInitDevice(UUID uuid, BluetoothDevice btDevice, int rssi) {
        BleDevice device = createDevice(AbstractDeviceService.this, uuid, btDevice, rssi, true, getDeviceLooper(), needQuitDeviceLooperWhenDestroy());
        device.initListener(AbstractDeviceService.this);
        BleConnector connector = createBleConnector();
        connector.setBluetoothDevice(btDevice);
        device.initConnector(connector);
        return device;
    }

    protected void notifyDeviceAdded(BleDevice device) {
        synchronized (mListenerList) {
            for (DeviceServiceListener listener : mListenerList) {
                listener.onDeviceAdded(device);
            }
        }
    }
    /* end scan related methods (scanning) */


    /* start deleting related methods */
    public void deleteDevice(BleDevice device) {
        LogExt.d(getTag(), "deleteDevice(" + device.getAddress() + ")");
        // Only mapped devices are deleted. The device is destroyed, unmapped, its record removed
        // and listeners told. A deleted device seen by a later scan is added back as a new device.
        if (mDeviceMap.containsKey(device.getAddress())) {
            device.destroy();
            mDeviceMap.remove(device.getAddress());
            deleteRecord(device);
            notifyDeviceDeleted(device);
        }
    }

    protected void deleteRecord(BleDevice device) {
        // Builds the same name, address and type data that save writes, and hands it to the
        // database for deletion.
        if (mDeviceDb != null) {
            DeviceData data = generateDeviceData(device);
            mDeviceDb.delete(data);
        }
    }

    private void notifyDeviceDeleted(BleDevice device) {
        synchronized (mListenerList) {
            for (DeviceServiceListener listener : mListenerList) {
                listener.onDeviceDeleted(device);
            }
        }
    }
    /* end deleting related methods */

}
