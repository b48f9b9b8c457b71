/*
 * Application subclass that supplies FirmwareUpdateHelperImpl as its firmware-update rules.
 */
package com.zalrirel.android.app.heater.appbase;

import com.zalrirel.android.app.base.service.ble.FirmwareUpdateHelper;

public class ApplicationMain extends com.zalrirel.android.app.base.app.ApplicationMain {
    @Override
    protected FirmwareUpdateHelper.Helper getFirmwareUpdateHelper() {
        return new FirmwareUpdateHelperImpl();
    }
}
