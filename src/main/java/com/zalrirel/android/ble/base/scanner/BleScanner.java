/*
 * Contract for BLE scanners: callers set service-UUID filters and a listener, then start, stop and
 * finally destroy the scanner.
 */
package com.zalrirel.android.ble.base.scanner;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

public interface BleScanner {
    void setFilter(UUID filter);
    void setFilters(List<UUID> filters);
    void addFilter(List<UUID> filters);
    void setListener(Listener listener);
    void startScan();
    void stopScan();
    void destroy();

    interface Listener {
        void onDeviceScanned(
                BluetoothDevice device, UUID service, int rssi);
    }
}
