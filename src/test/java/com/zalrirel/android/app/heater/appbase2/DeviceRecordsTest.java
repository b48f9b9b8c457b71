/*
 * Checks what the app keeps in its HeaterDatabase about heaters. A record is made on first
 * connect, survives a restart, goes on delete, and changes type when a known address comes back as
 * a second-generation heater. record() opens a new HeaterDatabase on the phone's app context,
 * scans every DeviceData and closes it in finally, so each call reads what is stored at that
 * moment. AppSteps.device gives the app's in-memory device for an address, which the tests set
 * against the stored record.
 */
package com.zalrirel.android.app.heater.appbase2;

import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.LOUNGE_ADDRESS;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE;
import static com.zalrirel.android.app.heater.appbase2.AppSteps.OFFICE_ADDRESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.raldaria.heater.host.Phone;
import com.raldaria.heater.host.Radio;
import com.raldaria.heater.host.StandInHeater2;
import com.zalrirel.android.app.base.service.db.DeviceData;
import com.zalrirel.android.app.heater.service.Heater2;
import com.zalrirel.android.app.heater.service.db.HeaterData;
import com.zalrirel.android.app.heater.service.db.HeaterDatabase;
import com.zalrirel.android.ble.base.device.BleDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceRecordsTest {

    /**
     * Returns null when no row has the address; every row is cast to HeaterData, so any other
     * DeviceData type in the list would throw.
     */
    private static HeaterData record(Phone phone, String address) {
        HeaterDatabase database = new HeaterDatabase(phone.app);
        try {
            List<DeviceData> list = database.getDeviceDataList();
            for (DeviceData data : list) {
                if (((HeaterData) data).mAddress.equals(address)) return (HeaterData) data;
            }
            return null;
        } finally {
            database.close();
        }
    }

    @Test
    public void aConnectedHeaterIsSavedAndListedAgainAfterARestart() {
        Phone phone = AppSteps.startPastWizard();
        AppSteps.connectNew(phone, LOUNGE, "4321");
        // A first-generation heater is stored with DeviceType.DEFAULT.
        assertEquals(HeaterData.DeviceType.DEFAULT, record(phone, LOUNGE_ADDRESS).mType);

        // Taking the heater out of range before the restart means that listing it afterwards can
        // only come from the stored record.
        Radio.heaterAt(LOUNGE_ADDRESS).setNear(false);
        phone.restart();
        phone.waitSeconds(4);
        phone.tap("tab:LIST");

        assertTrue(AppSteps.listed(phone, LOUNGE));
        assertTrue(AppSteps.device(phone, LOUNGE_ADDRESS).hasRecord());
    }

    @Test
    public void aForgottenHeaterLeavesTheListAndTheDatabase() {
        Phone phone = AppSteps.startPastWizard();
        AppSteps.connectNew(phone, LOUNGE, "4321");
        AppSteps.toggle(phone, LOUNGE);
        Radio.heaterAt(LOUNGE_ADDRESS).setNear(false);

        phone.longTap(LOUNGE);
        // After the delete, the heater must be gone from the list, the database and the in-memory
        // devices alike.
        phone.tap("Delete");

        assertFalse(AppSteps.listed(phone, LOUNGE));
        assertNull(record(phone, LOUNGE_ADDRESS));
        assertNull(AppSteps.device(phone, LOUNGE_ADDRESS));
    }

    @Test
    public void aKnownHeaterThatNowAdvertisesTheSecondGenerationIsReplaced() {
        Phone phone = AppSteps.startPastWizard();
        AppSteps.connectNew(phone, OFFICE, "4321");
        AppSteps.toggle(phone, OFFICE);
        Radio.remove(Radio.heaterAt(OFFICE_ADDRESS));
        // Waiting for UNAVAILABLE before adding the new heater makes it appear as a known address
        // returning.
        AppSteps.waitFor(phone, () -> AppSteps.device(phone, OFFICE_ADDRESS).getState() == BleDevice.State.UNAVAILABLE);

        Radio.add(new StandInHeater2(OFFICE_ADDRESS, OFFICE));
        // The device object for the address is replaced by a Heater2, and its record changes to
        // HEATER_2.
        AppSteps.waitFor(phone, () -> AppSteps.device(phone, OFFICE_ADDRESS).getClass() == Heater2.class);

        assertEquals(Heater2.class, AppSteps.device(phone, OFFICE_ADDRESS).getClass());
        assertEquals(HeaterData.DeviceType.HEATER_2, record(phone, OFFICE_ADDRESS).mType);
    }
}
