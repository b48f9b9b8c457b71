/*
 * Callbacks for devices being added to, updated in, or deleted from the device service.
 */
package com.zalrirel.android.app.base.service.ble;

import com.zalrirel.android.ble.base.device.BleDevice;

public interface DeviceServiceListener {

    void onDeviceAdded(BleDevice device);
    /**
     * what and extra are passed on exactly as the device reported them in onUpdate.
     */
    void onDeviceUpdated(BleDevice device, int what, Object extra);
    void onDeviceDeleted(BleDevice device);

}
