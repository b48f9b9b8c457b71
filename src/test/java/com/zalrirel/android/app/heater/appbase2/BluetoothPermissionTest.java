/*
 * Follows the Bluetooth steps at the end of the first-run wizard: the explanation, the runtime
 * request for the scan and connect permissions, an empty result, a later grant, the request to
 * turn Bluetooth on when it is off, and skipping the request when the permissions are already
 * held. Whether the Lounge heater shows in the list is the sign that scanning ran.
 */
package com.zalrirel.android.app.heater.appbase2;

import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.Radio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPermissionTest {

    @Test
    public void explanationThenRequestThenTheScanFindsHeaters() {
        Phone phone = AppSteps.startWithHeaters();
        // Five taps pass the wizard hints and bring up the permission explanation.
        for (int i = 0; i < 5; i++) phone.tap("layout_wizard");
        assertTrue(phone.screen().contains("Bluetooth permission"));

        phone.tap("OK");
        ShadowActivity.PermissionsRequest request = shadowOf(phone.activity()).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        phone.waitSeconds(3);
        // Before any grant, the scan lists nothing.
        assertFalse(AppSteps.listed(phone, LOUNGE));

        // an interrupted request comes back with no results, which grants nothing
        phone.activity().onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        phone.waitSeconds(3);
        phone.tap("tab:LIST");
        assertFalse(AppSteps.listed(phone, LOUNGE));

        // A real grant afterwards is enough for the next scan to list the heater.
        phone.grant();
        phone.waitSeconds(3);
        assertTrue(AppSteps.listed(phone, LOUNGE));
    }

    @Test
    public void withBluetoothOffTheAppAsksToTurnItOn() {
        // The phone is built by hand so that Bluetooth stays off, unlike in startWithHeaters.
        Phone phone = new Phone(System.out);
        Radio.putOneOfEachInRange();
        phone.start();
        phone.waitSeconds(4);
        for (int i = 0; i < 5; i++) phone.tap("layout_wizard");
        phone.tap("OK");
        phone.grant();

        Intent intent = shadowOf(phone.app).getNextStartedActivity();
        // Other activities may have been started first, so they are skipped until the enable
        // request is found.
        while (intent != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            intent = shadowOf(phone.app).getNextStartedActivity();
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, intent.getAction());

        // Turning Bluetooth on is enough for the scan to run, with no further tap.
        Radio.setBluetooth(true);
        phone.waitSeconds(3);
        phone.tap("tab:LIST");
        assertTrue(AppSteps.listed(phone, LOUNGE));
    }

    @Test
    public void permissionAlreadyHeldWhenTheWizardEndsScansWithoutAsking() {
        Phone phone = AppSteps.startWithHeaters();
        // The permissions are granted before the wizard ends, so no explanation or request should
        // appear.
        shadowOf(phone.app).grantPermissions(Phone.BLUETOOTH_PERMISSIONS);
        for (int i = 0; i < 5; i++) phone.tap("layout_wizard");
        phone.waitSeconds(3);

        assertFalse(phone.screen().contains("Bluetooth permission"));
        phone.tap("tab:LIST");
        assertTrue(AppSteps.listed(phone, LOUNGE));
    }
}
