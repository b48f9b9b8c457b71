/*
 * Scans for BLE devices with one uninterrupted LE scan started on the caller's thread, and reports
 * a device when one of its advertised service UUIDs is in the filter list kept by the base class.
 * A non-null adapter marks a running scan: startScan sets it, and stopScan and destroy clear it.
 */
package com.zalrirel.android.ble.base.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalrirel.android.ble.base.util.BluetoothUtils;
import com.zalrirel.android.util.LogExt;

import java.util.List;
import java.util.UUID;

public class SimpleBleScanner extends AbstractBleScanner implements
        BluetoothAdapter.LeScanCallback {
    private BluetoothAdapter mAdapter;
    private Context mContext;

    private static final String TAG = "SimpleBleScanner";

    public SimpleBleScanner(Context context) {
        mContext = context;
    }

    @Override
    public void startScan() {
        // Repeated startScan calls do nothing until stopScan resets the adapter.
        if (mAdapter == null) {
            mAdapter = BluetoothUtils.getBluetoothAdapter(mContext);
            mAdapter.startLeScan(this);
        }
    }

    @Override
    public void stopScan() {
        if (mAdapter != null) {
            mAdapter.stopLeScan(this);
            mAdapter = null;
        }
    }

    @Override
    public void destroy() {
        stopScan();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            List<UUID> uuids = BluetoothUtils.parseUUIDs(scanRecord);
            // Filters are tried in list order, so the first one the device advertises becomes the
            // reported UUID; with no filters nothing is reported.
            for (UUID filter : mFilters) {
                for (UUID uuid : uuids) {
                    // If one of the UUID of the device is in filters, notify with this UUID
                    if (uuid.equals(filter)) {
                        if (mListener != null) mListener.onDeviceScanned(device, filter, rssi);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            LogExt.e(TAG, "", e);
        }
    }
}
