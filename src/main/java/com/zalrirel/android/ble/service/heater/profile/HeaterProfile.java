/*
 * Decides whether a connected device is a heater and which services and characteristics it must
 * offer. getServiceList and getDeviceRevisionListInternal supply the expected services and
 * revision patterns, and isCompatible walks mDeviceRevisionList, takes the first revision whose
 * strings match, records it in mDeviceRevision and parses its versions. It then requires every
 * listed service on the connector, and excuses a missing OAD service on firmware below 2.0. On
 * hardware above 3.0 it also requires the Swing characteristic.
 */
package com.zalrirel.android.ble.service.heater.profile;

import com.zalrirel.android.ble.base.connector.BleConnector;
import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.base.profile.base.Service;
import com.zalrirel.android.ble.base.profile.service.deviceformation.DeviceInformationService;
import com.zalrirel.android.ble.base.profile.service.oad.OadService;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.List;

public class HeaterProfile extends Profile {
    private static final String TAG = "HeaterProfile";

    private static final String HEATER_HARDWARE_REVISION_PREFIX = ".+";
    private static final String HEATER_SOFTWARE_REVISION_PREFIX = ".+";
    private static final String HEATER_FIRMWARE_REVISION_PREFIX = "CHANGZHOU-SOUND-DRAGON-FW";

    public static final float W310_HARDWARE_VERSION = 3.0f;
    public static final float W312_HARDWARE_VERSION = 3.1f;
    public static final float W314_HARDWARE_VERSION = 3.2f;
    public static final float W315_01_HARDWARE_VERSION = 4.0f;
    public static final float W315_04_HARDWARE_VERSION = 4.1f;

    /**
     * Firmware versions below this value may lack the OAD service and still pass the compatibility
     * check.
     */
    public static final float CSR_FIRMWARE_VERSION_TOPLIMIT = 2.0f;

    @Override
    protected List<Service> getServiceList() {
        List<Service> serviceList = new ArrayList<>();
        serviceList.add(new HeaterService());
        serviceList.add(new DeviceInformationService());
        serviceList.add(new OadService());
        return serviceList;
    }

    @Override
    protected List<DeviceRevision> getDeviceRevisionListInternal() {
        List<DeviceRevision> deviceRevisionList = new ArrayList<>();
        deviceRevisionList.add(new DeviceRevision(HEATER_HARDWARE_REVISION_PREFIX, HEATER_FIRMWARE_REVISION_PREFIX, HEATER_SOFTWARE_REVISION_PREFIX));
        return deviceRevisionList;
    }

    @Override
    public boolean isCompatible(BleConnector connector, String hardwareRevisionString, String firmwareRevisionString, String softwareRevisionString) {
        // Only the first matching revision is checked; once one matches, the method returns from
        // inside the loop without trying later entries.
        for(DeviceRevision deviceRevision : mDeviceRevisionList){
            if(deviceRevision.isCompatible(hardwareRevisionString, firmwareRevisionString, softwareRevisionString) == false){
                continue;
            }

            // mDeviceRevision and its parsed versions are set before the service checks, so they
            // stay set even when a check below returns false.
            mDeviceRevision = deviceRevision;
            mDeviceRevision.initVersion(hardwareRevisionString, firmwareRevisionString, softwareRevisionString);

            // Any listed service the connector lacks fails the test, except OAD on firmware under
            // 2.0. For example, firmware 1.5 without OAD is skipped with a debug log, while
            // firmware 2.0 without OAD returns false.
            for(Service service : mServiceList){
                if(connector.getService(service.getUuid()) == null){
                    if(service.getUuid().equals(OadService.sUuid)){
                        if(mDeviceRevision.getFirmwareVersion() < CSR_FIRMWARE_VERSION_TOPLIMIT){
                            LogExt.d(TAG, "find CSR device which does not have oad service, ignore");
                            continue;
                        }
                    }

                    LogExt.e(TAG, "fail to find " + service.getUuid() + ", compatibility test fail");
                    return false;
                }
            }

            // The comparison is strict: hardware 3.0 (W310) needs no Swing characteristic, while
            // 3.1 (W312) and above must have it.
            if(getDeviceRevision().getHardwareVersion() > W310_HARDWARE_VERSION) {
                // getService(HeaterService.sUuid) cannot be null here, because HeaterService is in
                // mServiceList and the loop above has already returned false if it was missing.
                if (connector.getService(HeaterService.sUuid).getCharacteristic(SwingCharacteristic.sUuid) == null) {
                    LogExt.e(TAG, "fail to find Swing Characteristic");
                    return false;
                }
            }

            return true;
        }

        LogExt.e(TAG, "fail to find compatible device revision");
        return false;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
