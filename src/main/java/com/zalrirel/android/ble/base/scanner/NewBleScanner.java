package com.zalrirel.android.ble.base.scanner;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.zalrirel.android.ble.base.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Scans for BLE advertisements with Android's BluetoothLeScanner, one continuous scan per
 * startScan, filtered by the service UUIDs collected in the parent class. Results go to the
 * BleScanner listener when one is set, otherwise to a Listener2 that receives the raw ScanResult.
 */
public class NewBleScanner extends AbstractBleScanner {
    private final BluetoothLeScanner mBluetoothLeScanner;
    /**
     * A report delay of 0 asks for each result through onScanResult rather than in batches.
     */
    private final ScanSettings mScanSettings =
            new ScanSettings.Builder().setReportDelay(0L).setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
    private Listener2 mListener2;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The BleScanner listener wins when both are set. The service argument passed to it is
            // always null.
            if (mListener != null)
                mListener.onDeviceScanned(result.getDevice(), null, result.getRssi());
            else if (mListener2 != null)
                mListener2.onScanned(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (mListener != null) {
                for (ScanResult result : results)
                    mListener.onDeviceScanned(result.getDevice(), null, result.getRssi());
            } else if (mListener2 != null) {
                for (ScanResult result : results)
                    mListener2.onScanned(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan failure becomes a RuntimeException whose message is just the numeric error
            // code.
            throw new RuntimeException(errorCode + "");
        }
    };

    public NewBleScanner(Context context) {
        // The scanner is fetched once at construction and reused by every start and stop call.
        mBluetoothLeScanner =
                BluetoothUtils.getBluetoothAdapter(context).getBluetoothLeScanner();
    }

    public interface Listener2 {
        void onScanned(ScanResult result);
    }

    public void setListener(Listener2 listener) {
        mListener2 = listener;
    }

    @Override
    public void startScan() {
        List<ScanFilter> filterList = new ArrayList<>();
        // One ScanFilter is built per UUID. With no filters the list is empty and the scan is not
        // restricted by service.
        for (UUID filter : mFilters)
            filterList.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(filter)).build());
        mBluetoothLeScanner.startScan(filterList, mScanSettings, mScanCallback);
    }

    @Override
    public void stopScan() {
        mBluetoothLeScanner.stopScan(mScanCallback);
    }

    @Override
    public void destroy() {
        stopScan();
    }
}
