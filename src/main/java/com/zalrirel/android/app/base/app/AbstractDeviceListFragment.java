/*
 * List fragment base that gets the host's DeviceManager, listens to it while started, and offers a
 * shared comparator for ordering device lists.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.ble.base.device.BleDevice;

import java.util.Comparator;

public abstract class AbstractDeviceListFragment
        extends AbstractListFragment implements DeviceManager.Listener {
    protected DeviceManager mDeviceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceManager = ((AbstractMainActivity) getActivity()).getDeviceManager();
    }

    @Override
    public void onStart() {
        super.onStart();
        mDeviceManager.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mDeviceManager.unregisterListener(this);
    }

    /**
     * Sorts by connected state first, then availability, then name, then address, with connected
     * and available devices placed after the others. For a connected A against a disconnected B
     * the result is 1, so B comes first. Names and addresses must be non-null.
     */
    public static Comparator<BleDevice> sDeviceListComparator = new Comparator<BleDevice>() {
        @Override
        public int compare(BleDevice left, BleDevice right) {
            if (left.isConnected() && !right.isConnected()) {
                return 1;
            }
            if (!left.isConnected() && right.isConnected()) {
                return -1;
            }

            if (left.isAvailable() && !right.isAvailable()) {
                return 1;
            }
            if (!left.isAvailable() && right.isAvailable()) {
                return -1;
            }

            int result = left.getName().compareTo(right.getName());
            if (result != 0) {
                return result;
            }

            // Reached only when both flags and the names match, so the address decides the order;
            // equal addresses give 0.
            result = left.getAddress().compareTo(right.getAddress());
            return result;
        }
    };
}
