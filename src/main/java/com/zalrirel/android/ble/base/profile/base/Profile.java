/*
 * Models a device profile: the services a subclass lists, indexed by UUID, and the hardware,
 * firmware and software revisions it accepts. isCompatible first requires every listed service to
 * be present on the connector, then chooses the first matching DeviceRevision and parses its
 * version numbers. get turns a CharacteristicData back into a typed Characteristic through the
 * service and characteristic lookups.
 */
package com.zalrirel.android.ble.base.profile.base;

import com.zalrirel.android.ble.base.connector.BleConnector;
import com.zalrirel.android.util.LogExt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Profile {
    protected Map<UUID, Service> mServiceMap;
    protected DeviceRevision mDeviceRevision;

    protected List<Service> mServiceList;
    protected List<DeviceRevision> mDeviceRevisionList;

    protected abstract List<DeviceRevision> getDeviceRevisionListInternal();
    protected abstract List<Service> getServiceList();
    protected abstract String getTag();

    public Profile() {
        mServiceMap = new HashMap<>();
        // Both abstract methods run inside this constructor, before any subclass field
        // initializers, so they must not rely on subclass instance fields.
        initialize(getServiceList(), getDeviceRevisionListInternal());
    }

    private void initialize(List<Service> serviceList, List<DeviceRevision> deviceRevisionList) {
        mServiceList = serviceList;
        for (Service s : mServiceList) {
            // A repeated UUID replaces the earlier map entry while the list keeps both, so
            // isCompatible still checks both.
            mServiceMap.put(s.getUuid(), s);
        }
        mDeviceRevisionList = deviceRevisionList;
    }

    public boolean isCompatible(BleConnector bleConnector, String hardwareRevision, String firmwareRevision, String softwareRevision) {
        for (Service s : mServiceList) {
            // One missing service ends the test with false before any revision is considered.
            if (bleConnector.getService(s.getUuid()) == null) {
                LogExt.e(getTag(), "fail to find " + s.getUuid() +", compatibility test fail");
                return false;
            }
        }
        // List order decides the winner, and the first revision whose three prefixes all match is
        // kept. If none matches, the method returns false and any revision chosen earlier stays in
        // mDeviceRevision.
        for (DeviceRevision dr : mDeviceRevisionList) {
            if (dr.isCompatible(hardwareRevision, firmwareRevision, softwareRevision)) {
                mDeviceRevision = dr;
                mDeviceRevision.initVersion(hardwareRevision, firmwareRevision, softwareRevision);
                return true;
            }
        }
        return false;
    }

    public DeviceRevision getDeviceRevision() {
        return mDeviceRevision;
    }

    public Service getService(UUID serviceUuid) {
        return mServiceMap.get(serviceUuid);
    }

    public Characteristic get(CharacteristicData characteristicData) {
        if (characteristicData == null) {
            return null;
        }
        Service service = getService(characteristicData.mServiceUuid);
        if (service == null) {
            return null;
        }
        Characteristic characteristic = service.getCharacteristic(characteristicData.mCharUuid);
        if (characteristic == null) {
            return null;
        }
        // For AbstractCharacteristic subclasses, setValue also runs parse, so the typed fields are
        // filled before the characteristic is returned.
        characteristic.setValue(characteristicData.mValue);
        return characteristic;
    }

    public static class DeviceRevision {
        private static final String SEPARATOR = "-";
        private final String mHardwareRevisionPrefix;
        private final String mFirmwareRevisionPrefix;
        private final String mSoftwareRevisionPrefix;

        private float mHardwareVersion;
        private float mFirmwareVersion;
        private float mSoftwareVersion;

        public DeviceRevision(String hardwareRevisionPrefix, String firmwareRevisionPrefix, String softwareRevisionPrefix) {
            mHardwareRevisionPrefix = hardwareRevisionPrefix;
            mFirmwareRevisionPrefix = firmwareRevisionPrefix;
            mSoftwareRevisionPrefix = softwareRevisionPrefix;
        }

        public boolean isCompatible(String hardwareRevision, String firmwareRevision, String softwareRevision) {
            return isCompatibleRevision(hardwareRevision, mHardwareRevisionPrefix) &&
                   isCompatibleRevision(firmwareRevision, mFirmwareRevisionPrefix) &&
                   isCompatibleRevision(softwareRevision, mSoftwareRevisionPrefix);
        }

        private boolean isCompatibleRevision(String revisionString, String prefix) {
            return getMatcher(revisionString, prefix).find();
        }

        private Matcher getMatcher(String revisionString, String prefix) {
            // The prefix goes in as raw regex, so any metacharacters in it act as pattern syntax.
            // With prefix HW, "HW-1.2" captures 1.2, "HW-3" captures 3, and "HW-1.2.5" captures
            // 1.2. find accepts a match anywhere in the string.
            String regex = prefix + SEPARATOR + "(\\d+\\.?\\d*)";
            return Pattern.compile(regex).matcher(revisionString);

        }

        public void initVersion(String hardwareRevision, String firmwareRevision, String softwareRevision) {
            mHardwareVersion = getVersion(hardwareRevision, mHardwareRevisionPrefix);
            mFirmwareVersion = getVersion(firmwareRevision, mFirmwareRevisionPrefix);
            mSoftwareVersion = getVersion(softwareRevision, mSoftwareRevisionPrefix);
        }

        public float getHardwareVersion() {
            return mHardwareVersion;
        }

        private float getVersion(String revisionString, String prefix) {
            Matcher matcher = getMatcher(revisionString, prefix);
            if (matcher.find()) {
                return Float.parseFloat(matcher.group(1));
            }
            // -1.0 marks a revision string with no prefix match; after isCompatible succeeds for
            // the same strings, every call here matches.
            return -1.0F;
        }

        public float getFirmwareVersion() {
            return mFirmwareVersion;
        }

        public float getSoftwareVersion() {
            return mSoftwareVersion;
        }
    }
}
