/*
 * Answers firmware-update questions for heater devices by matching the device's reported hardware
 * version against fixed per-model values: latest firmware version, latest software version and
 * firmware file name. All five methods rebuild the same if-chain over hardware versions, in the
 * same order, and keep no state, so each call re-reads the device revision. Adding or changing a
 * model means editing every chain. For the W318 HW8.2 and HW8.3 revisions a match also requires
 * the device to report firmware W318_FW3_7; otherwise they behave like unknown hardware. The
 * getters signal no match with -1.0F or null, and the two boolean checks return false.
 */
package com.zalrirel.android.app.heater.appbase;

import com.zalrirel.android.app.base.service.ble.FirmwareUpdateHelper;
import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.heater.profile.HeaterProfile;

class FirmwareUpdateHelperImpl implements FirmwareUpdateHelper.Helper {
    /**
     * W310 and W312 hold the same pair (3.1, 3.3), as do W315-01 and W315-04 (3.1, 3.7). Each
     * constant is read only by its own model's branches, so changing one model leaves its twin
     * untouched.
     */
    private static final float W310_LATEST_FIRMWARE_VERSION = 3.1F;
    private static final float W310_LATEST_SOFTWARE_VERSION = 3.3F;
    private static final float W311_LATEST_FIRMWARE_VERSION = 3.1F;
    private static final float W311_LATEST_SOFTWARE_VERSION = 4.1F;
    private static final float W312_LATEST_FIRMWARE_VERSION = 3.1F;
    private static final float W312_LATEST_SOFTWARE_VERSION = 3.3F;
    private static final float W314_LATEST_FIRMWARE_VERSION = 3.1F;
    private static final float W314_LATEST_SOFTWARE_VERSION = 3.2F;
    private static final float W315_01_LATEST_FIRMWARE_VERSION = 3.1F;
    private static final float W315_01_LATEST_SOFTWARE_VERSION = 3.7F;
    private static final float W315_04_LATEST_FIRMWARE_VERSION = 3.1F;
    private static final float W315_04_LATEST_SOFTWARE_VERSION = 3.7F;
    /**
     * Used only for the W318 HW8_1 revision; HW8.2 and HW8.3 use the constants below plus a
     * firmware value taken from Heater3.NewHeaterProfile.
     */
    private static final float W318_LATEST_FIRMWARE_VERSION = 3.6F;
    private static final float W318_LATEST_SOFTWARE_VERSION = 3.6F;
    /**
     * Hardware 8.2 and 8.3 have no latest firmware constant of their own; their latest firmware
     * is W318_FW3_7 (3.7) used in each method, because only devices already on 3.7 are served.
     */
    private static final float W318_HW8_2_FW3_7_LATEST_SOFTWARE_VERSION = 3.8F;
    /**
     * Same value as the HW8.2 constant, but read only by the HW8.3 branches.
     */
    private static final float W318_HW8_3_FW3_7_LATEST_SOFTWARE_VERSION = 3.8F;

    /**
     * These names are returned by getLatestFirmwareFileName. Each name carries the software
     * version of its model's constant; for example, W311's v4.1 matches
     * W311_LATEST_SOFTWARE_VERSION. Bumping a version constant without its file name leaves the
     * two out of step.
     */
    private static final String W310_FIRMWARE_FILE_NAME = "W310_v3.3_HW3.0_20161125";
    private static final String W311_FIRMWARE_FILE_NAME = "W311-02-H5.0_v4.1_20210322";
    private static final String W312_FIRMWARE_FILE_NAME = "W312_v3.3_HW3.1_20161125";
    private static final String W314_FIRMWARE_FILE_NAME = "W314_v3.2_HW3.2_20160512";
    private static final String W315_01_FIRMWARE_FILE_NAME = "W315-01_v3.7_20171123";
    private static final String W315_04_FIRMWARE_FILE_NAME = "W315-04_v3.7_20171123";
    private static final String W318_FIRMWARE_FILE_NAME = "w318_3.6_20180309_01.cyacd";
    private static final String W318_HW8_2_FW3_7_FIRMWARE_FILE_NAME = "w318_HW8.2_FW3.7_AP3.8.cyacd";
    private static final String W318_HW8_3_FW3_7_FIRMWARE_FILE_NAME = "w318_HW8.3_FW3.7_AP3.8.cyacd";

    /**
     * True only when the device is behind on software or firmware and ahead on neither. Both
     * latest values must be >= the device's values, and at least one must be strictly greater. A
     * device reporting a newer version than these constants on either axis is never offered an
     * update.
     */
    @Override
    public boolean hasUpdate(BleDevice device) {
        // Every branch that does not return assigns both latest values, so the comparison below
        // always sees initialized values.
        float latestSoftwareVersion;
        float latestFirmwareVersion;
        float deviceSoftwareVersion;
        float deviceFirmwareVersion;

        // Each branch compares float constants with ==, so the device must report exactly these
        // float values; a version parsed to a nearby float misses every branch.
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W310_HARDWARE_VERSION) {
            latestSoftwareVersion = W310_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W310_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater2.NewHeaterProfile.W311_HARDWARE_VERSION) {
            latestSoftwareVersion = W311_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W311_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W312_HARDWARE_VERSION) {
            latestSoftwareVersion = W312_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W312_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W314_HARDWARE_VERSION) {
            latestSoftwareVersion = W314_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W314_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_01_HARDWARE_VERSION) {
            latestSoftwareVersion = W315_01_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W315_01_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_04_HARDWARE_VERSION) {
            latestSoftwareVersion = W315_04_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W315_04_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_1) {
            // HW8.1 is handled like the older models, with no firmware precondition.
            latestSoftwareVersion = W318_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W318_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_2) {
            // only devices already on firmware 3.7 are offered an update
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() != Heater3.NewHeaterProfile.W318_FW3_7) {
                // A HW8.2 device on any other firmware gets false here, before its software
                // version is even read.
                return false;
            }
            latestSoftwareVersion = W318_HW8_2_FW3_7_LATEST_SOFTWARE_VERSION;
            // The latest firmware equals what the device already runs, since the guard above
            // required exactly that value.
            latestFirmwareVersion = Heater3.NewHeaterProfile.W318_FW3_7;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_3) {
            // only devices already on firmware 3.7 are offered an update
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() != Heater3.NewHeaterProfile.W318_FW3_7) {
                return false;
            }
            latestSoftwareVersion = W318_HW8_3_FW3_7_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = Heater3.NewHeaterProfile.W318_FW3_7;
        } else {
            // Unknown hardware never gets an update, whatever its versions.
            return false;
        }

        // These are read only after a branch has matched. For HW8.2 and HW8.3 the firmware read
        // here equals W318_FW3_7, so the firmware terms tie and the result rests on software
        // alone.
        deviceSoftwareVersion = device.getProfile().getDeviceRevision().getSoftwareVersion();
        deviceFirmwareVersion = device.getProfile().getDeviceRevision().getFirmwareVersion();

        // Example for W311 (latest software 4.1, firmware 3.1): a device at 4.0/3.1 gives
        // 4.1>=4.0, 3.1>=3.1 and 4.1>4.0, so true. At 4.1/3.1 nothing is strictly greater, so
        // false. At 4.0/3.2 the test 3.1>=3.2 fails, so false despite the older software.
        return (latestSoftwareVersion >= deviceSoftwareVersion) && (latestFirmwareVersion >= deviceFirmwareVersion) && ((latestSoftwareVersion > deviceSoftwareVersion) || (latestFirmwareVersion > deviceFirmwareVersion));
    }

    /**
     * Uses the same model table as hasUpdate but drops the strictly-greater requirement. It
     * therefore also allows reinstalling when the device already matches the latest versions, yet
     * still refuses a device newer than the table on either axis.
     */
    @Override
    public boolean canForceUpdate(BleDevice device) {
        float latestSoftwareVersion;
        float latestFirmwareVersion;
        float deviceFirmwareVersion;

        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W310_HARDWARE_VERSION) {
            latestSoftwareVersion = W310_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W310_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater2.NewHeaterProfile.W311_HARDWARE_VERSION) {
            latestSoftwareVersion = W311_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W311_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W312_HARDWARE_VERSION) {
            latestSoftwareVersion = W312_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W312_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W314_HARDWARE_VERSION) {
            latestSoftwareVersion = W314_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W314_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_01_HARDWARE_VERSION) {
            latestSoftwareVersion = W315_01_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W315_01_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_04_HARDWARE_VERSION) {
            latestSoftwareVersion = W315_04_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W315_04_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_1) {
            latestSoftwareVersion = W318_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = W318_LATEST_FIRMWARE_VERSION;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_2) {
            // only devices already on firmware 3.7 are offered an update
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() != Heater3.NewHeaterProfile.W318_FW3_7) {
                return false;
            }
            latestSoftwareVersion = W318_HW8_2_FW3_7_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = Heater3.NewHeaterProfile.W318_FW3_7;
        } else if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_3) {
            // only devices already on firmware 3.7 are offered an update
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() != Heater3.NewHeaterProfile.W318_FW3_7) {
                return false;
            }
            latestSoftwareVersion = W318_HW8_3_FW3_7_LATEST_SOFTWARE_VERSION;
            latestFirmwareVersion = Heater3.NewHeaterProfile.W318_FW3_7;
        } else {
            return false;
        }

        deviceFirmwareVersion = device.getProfile().getDeviceRevision().getFirmwareVersion();

        // Example for W318 HW8.1 (3.6/3.6): a device at 3.6/3.6 passes both >= tests, so true
        // where hasUpdate gives false. A device at 3.5/3.7 fails the firmware test, so false.
        return (latestSoftwareVersion >= device.getProfile().getDeviceRevision().getSoftwareVersion()) && (latestFirmwareVersion >= deviceFirmwareVersion);
    }

    /**
     * Returns the model's latest firmware, or -1.0F when the hardware is unknown or a HW8.2/HW8.3
     * device is not on W318_FW3_7. Callers must treat -1.0F as a no-match marker. The first
     * matching branch wins, in the same order as the other four chains.
     */
    @Override
    public float getLatestFirmwareVersion(BleDevice device) {
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W310_HARDWARE_VERSION) {
            return W310_LATEST_FIRMWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater2.NewHeaterProfile.W311_HARDWARE_VERSION) {
            return W311_LATEST_FIRMWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W312_HARDWARE_VERSION) {
            return W312_LATEST_FIRMWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W314_HARDWARE_VERSION) {
            return W314_LATEST_FIRMWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_01_HARDWARE_VERSION) {
            return W315_01_LATEST_FIRMWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_04_HARDWARE_VERSION) {
            return W315_04_LATEST_FIRMWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_1) {
            return W318_LATEST_FIRMWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_2) {
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() == Heater3.NewHeaterProfile.W318_FW3_7) {
                // Returns the firmware the device already runs, so for these revisions the latest
                // firmware reported never differs from the current one.
                return Heater3.NewHeaterProfile.W318_FW3_7;
            }
            // A HW8.2 device on other firmware gets -1.0F even though its hardware is recognized.
            return -1.0F;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_3) {
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() == Heater3.NewHeaterProfile.W318_FW3_7) {
                return Heater3.NewHeaterProfile.W318_FW3_7;
            }
            return -1.0F;
        }
        return -1.0F;
    }

    /**
     * Mirrors getLatestFirmwareVersion branch for branch and uses the same -1.0F marker; for HW8.2
     * and HW8.3 on W318_FW3_7 it yields 3.8.
     */
    @Override
    public float getLatestSoftwareVersion(BleDevice device) {
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W310_HARDWARE_VERSION) {
            return W310_LATEST_SOFTWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater2.NewHeaterProfile.W311_HARDWARE_VERSION) {
            return W311_LATEST_SOFTWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W312_HARDWARE_VERSION) {
            return W312_LATEST_SOFTWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W314_HARDWARE_VERSION) {
            return W314_LATEST_SOFTWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_01_HARDWARE_VERSION) {
            return W315_01_LATEST_SOFTWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_04_HARDWARE_VERSION) {
            return W315_04_LATEST_SOFTWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_1) {
            return W318_LATEST_SOFTWARE_VERSION;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_2) {
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() == Heater3.NewHeaterProfile.W318_FW3_7) {
                // 3.8 is reachable only through the firmware guard, so a HW8.2 device on other
                // firmware sees -1.0F here.
                return W318_HW8_2_FW3_7_LATEST_SOFTWARE_VERSION;
            }
            return -1.0F;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_3) {
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() == Heater3.NewHeaterProfile.W318_FW3_7) {
                return W318_HW8_3_FW3_7_LATEST_SOFTWARE_VERSION;
            }
            return -1.0F;
        }
        return -1.0F;
    }

    /**
     * Null plays the role of -1.0F here: unknown hardware, and HW8.2/HW8.3 devices not on
     * W318_FW3_7, get no file name. Callers must check for null before using the result.
     */
    @Override
    public String getLatestFirmwareFileName(BleDevice device) {
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W310_HARDWARE_VERSION) {
            return W310_FIRMWARE_FILE_NAME;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater2.NewHeaterProfile.W311_HARDWARE_VERSION) {
            return W311_FIRMWARE_FILE_NAME;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W312_HARDWARE_VERSION) {
            return W312_FIRMWARE_FILE_NAME;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W314_HARDWARE_VERSION) {
            return W314_FIRMWARE_FILE_NAME;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_01_HARDWARE_VERSION) {
            return W315_01_FIRMWARE_FILE_NAME;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == HeaterProfile.W315_04_HARDWARE_VERSION) {
            return W315_04_FIRMWARE_FILE_NAME;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_1) {
            return W318_FIRMWARE_FILE_NAME;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_2) {
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() == Heater3.NewHeaterProfile.W318_FW3_7) {
                return W318_HW8_2_FW3_7_FIRMWARE_FILE_NAME;
            }
            return null;
        }
        if (device.getProfile().getDeviceRevision().getHardwareVersion() == Heater3.NewHeaterProfile.W318_HW8_3) {
            if (device.getProfile().getDeviceRevision().getFirmwareVersion() == Heater3.NewHeaterProfile.W318_FW3_7) {
                return W318_HW8_3_FW3_7_FIRMWARE_FILE_NAME;
            }
            return null;
        }
        return null;
    }
}
