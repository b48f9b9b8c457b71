/*
 * Contract for the object that tracks BLE devices by address, runs scans and tells registered
 * listeners about added, deleted and updated devices. The main activity drives it: onCreate with
 * the bound service, onStart and onStop with the activity's lifecycle, onDestroy on disconnect or
 * teardown, and setHasPermission once the Bluetooth permissions are held.
 */
package com.zalrirel.android.app.base.app;

import com.zalrirel.android.app.base.service.ble.AbstractDeviceService;
import com.zalrirel.android.ble.base.device.BleDevice;

import java.util.Map;

public interface DeviceManager {
    public interface Listener {
        /**
         * updateType is one update type code; updateContent carries data for that change.
         */
        public void onDeviceUpdated(BleDevice device, int updateType, Object updateContent);
        public void onDeviceAdded(BleDevice device);
        public void onDeviceDeleted(BleDevice device);
    }

    public BleDevice getDevice(String address);

    public void deleteDevice(BleDevice device);

    public void startScan();

    public void stopScan();

    public Map<String, BleDevice> getDeviceMap();

    public void setHasPermission(boolean value);

    public void registerListener(Listener listener);

    public void unregisterListener(Listener listener);

    public void onStart();

    public void onStop();

    public void onCreate(AbstractDeviceService service);

    public void onDestroy();
}
