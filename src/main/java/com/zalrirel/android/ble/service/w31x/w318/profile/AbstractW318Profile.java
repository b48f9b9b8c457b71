/*
 * Supplies the fixed set of services a W318 profile exposes: product information, device
 * information, general power control, configuration and over-the-air update.
 */
package com.zalrirel.android.ble.service.w31x.w318.profile;

import com.zalrirel.android.ble.base.profile.base.Profile;
import com.zalrirel.android.ble.base.profile.base.Service;
import com.zalrirel.android.ble.base.profile.service.deviceformation.DeviceInformationService;
import com.zalrirel.android.ble.service.generalpowercontrol.profile.GeneralPowerControlService;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.ota.OtaService;
import com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation.ProductInformationService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractW318Profile extends Profile {
    /**
     * Builds a new list with new service objects on every call, so callers never share instances;
     * the list order is the order of the add calls below.
     */
    protected List<Service> getServiceList() {
        List<Service> serviceList = new ArrayList<Service>();
        serviceList.add(new ProductInformationService());
        serviceList.add(new DeviceInformationService());
        serviceList.add(new GeneralPowerControlService());
        serviceList.add(new ConfigService());
        serviceList.add(new OtaService());
        return serviceList;
    }
}
