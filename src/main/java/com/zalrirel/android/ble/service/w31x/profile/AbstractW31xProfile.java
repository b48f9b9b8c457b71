/*
 * Supplies the services a W31x device profile is built from, in a fixed order: product
 * information, device information, general power control, the config service defined here, and
 * OAD.
 */
package com.zalrirel.android.ble.service.w31x.profile;

import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.base.profile.base.Service;
import com.zalrirel.android.ble.base.profile.service.deviceformation.DeviceInformationService;
import com.zalrirel.android.ble.base.profile.service.oad.OadService;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductInformationService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractW31xProfile extends Profile {
    @Override
    protected List<Service> getServiceList() {
        // Each call builds a new list and new service instances, so separate calls never share
        // service objects.
        List<Service> list = new ArrayList<>();
        list.add(new ProductInformationService());
        list.add(new DeviceInformationService());
        list.add(new GeneralPowerControlService());
        list.add(new ConfigService());
        list.add(new OadService());
        return list;
    }
}
