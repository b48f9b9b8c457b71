/*
 * Checks when FirmwareUpdateHelperImpl offers an update and when it allows a forced one, based on
 * the hardware, firmware and software revisions a heater reports. Each case builds a stub device
 * from three revision strings and asks the helper about it.
 */
package com.zalrirel.android.app.heater.appbase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.base.profile.base.Service;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

/** Which heater is offered an update, and which may be reflashed. */
public class FirmwareUpdateHelperImplTest {

    private final FirmwareUpdateHelperImpl mHelper = new FirmwareUpdateHelperImpl();

    /** A heater that reported these revisions, as the app's profile reads them. */
    private static BleDevice heater(String hardware, String firmware, String software) {
        Profile profile = new Profile() {
            @Override
            protected List<DeviceRevision> getDeviceRevisionListInternal() {
                return Collections.singletonList(new DeviceRevision(".+", ".+", ".+"));
            }

            @Override
            protected List<Service> getServiceList() {
                return Collections.emptyList();
            }

            @Override
            protected String getTag() {
                return "heater";
            }
        };
        // The revisions go in with HW-, FW- and SW- prefixes, and the return value is ignored.
        profile.isCompatible(null, "HW-" + hardware, "FW-" + firmware, "SW-" + software);
        // The proxy answers getProfile with this profile and every other call with null, so any
        // call that returns a primitive would throw.
        return (BleDevice) Proxy.newProxyInstance(BleDevice.class.getClassLoader(), new Class<?>[] {BleDevice.class},
                (proxy, method, args) -> "getProfile".equals(method.getName()) ? profile : null);
    }

    @Test
    public void anUpdateIsOfferedWhenOnePartIsOlderAndNoneNewer() {
        // Each case lists hardware, firmware and software in that order.
        assertTrue(mHelper.hasUpdate(heater("3.1", "3.1", "3.2")));
        assertTrue(mHelper.hasUpdate(heater("5.0", "3.0", "4.1")));
        assertTrue(mHelper.hasUpdate(heater("8.1", "3.6", "3.5")));
        assertFalse("already the latest", mHelper.hasUpdate(heater("5.0", "3.1", "4.1")));
        assertFalse("software would go down", mHelper.hasUpdate(heater("3.1", "3.0", "3.4")));
        // Hardware with no known release is offered nothing.
        assertFalse("unknown hardware", mHelper.hasUpdate(heater("9.9", "1.0", "1.0")));
    }

    @Test
    public void theLatestMayBeReflashedButNothingNewerIsTakenBack() {
        // The third case above implies that 3.6 firmware and 3.6 software are the latest for
        // hardware 8.1.
        BleDevice latest = heater("8.1", "3.6", "3.6");
        assertFalse(mHelper.hasUpdate(latest));
        assertTrue(mHelper.canForceUpdate(latest));
        // A part newer than the latest, whether software here or firmware below, rules out a
        // forced update.
        assertFalse(mHelper.canForceUpdate(heater("8.1", "3.6", "3.7")));
        assertFalse(mHelper.canForceUpdate(heater("8.1", "3.7", "3.5")));
    }
}
