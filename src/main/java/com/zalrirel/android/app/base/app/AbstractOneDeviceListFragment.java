/*
 * Base list fragment tied to one device: onCreate looks up the device by the address in its
 * arguments. onStart pops the back stack unless that device exists and is CONNECTED, and otherwise
 * runs the subclass's onStartInternal.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.ble.base.device.BleDevice;

public abstract class AbstractOneDeviceListFragment extends AbstractDeviceListFragment {
    protected BleDevice mDevice;
    public static final String KEY_DEVICE_ADDRESS = "key.device.address";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = mDeviceManager.getDevice(getArguments().getString(KEY_DEVICE_ADDRESS));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (needQuit()) {
            quit();
        } else {
            onStartInternal();
        }
    }

    protected abstract void onStartInternal();

    protected boolean needQuit() {
        // Rechecked on every start, so a device that disconnected while the list was stopped also
        // makes it quit.
        return mDevice == null || mDevice.getState() != BleDevice.State.CONNECTED;
    }

    protected void quit() {
        getFragmentManager().popBackStack();
    }
}
