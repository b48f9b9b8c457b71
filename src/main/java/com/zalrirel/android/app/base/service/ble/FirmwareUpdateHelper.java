/*
 * A static facade over one Helper that answers firmware and software update questions for a
 * device. init installs the helper, and a later call replaces it. Each query logs the device's
 * hardware, firmware and software revisions, then forwards to the helper. init must run before any
 * query, since a null helper makes every query throw a NullPointerException. The helper is shared
 * process-wide through a static field, so all callers see whichever instance was installed last.
 */
package com.zalrirel.android.app.base.service.ble;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.util.LogExt;

public class FirmwareUpdateHelper {

    /**
     * Supplies the actual update policy and the latest version numbers and firmware file name for
     * a given device.
     */
    public static interface Helper {
        boolean hasUpdate(BleDevice device);
        boolean canForceUpdate(BleDevice device);
        float getLatestFirmwareVersion(BleDevice device);
        float getLatestSoftwareVersion(BleDevice device);
        String getLatestFirmwareFileName(BleDevice device);
    }
    /**
     * Holds the single installed policy; it stays null until init is called.
     */
    private static Helper mHelper;

    public static void init(Helper helper) {
        mHelper = helper;
    }

    public static Helper getHelper() {
        return mHelper;
    }

    static final private String TAG = "FirmwareUpdateHelper";

    public static boolean hasUpdate(BleDevice device) {
        LogExt.d(TAG, "hasUpdate(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getSoftwareRevision() + ")");
        // The result depends entirely on the installed helper.
        return mHelper.hasUpdate(device);
    }

    public static boolean canForceUpdate(BleDevice device) {
        LogExt.d(TAG, "canForceUpdate(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getSoftwareRevision() + ")");
        return mHelper.canForceUpdate(device);
    }

    public static float getLatestFirmwareVersion(BleDevice device) {
        LogExt.d(TAG, "getLatestFirmwareVersion(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getSoftwareRevision() + ")");
        return mHelper.getLatestFirmwareVersion(device);
    }

    public static float getLatestSoftwareVersion(BleDevice device) {
        LogExt.d(TAG, "getLatestSoftwareVersion(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getSoftwareRevision() + ")");
        // Version numbers are returned as floats exactly as the helper provides them.
        return mHelper.getLatestSoftwareVersion(device);
    }

    public static String getLatestFirmwareFileName(BleDevice device) {
        LogExt.d(TAG, "getNewFirmwareFileName(" + device.getHardwareRevision() + ", " + device.getFirmwareRevision() + ", " + device.getSoftwareRevision() + ")");
        // The file name comes straight from the helper, and may be null if the helper returns
        // null.
        return mHelper.getLatestFirmwareFileName(device);
    }

}
