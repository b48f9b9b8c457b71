/*
 * Declares the product information service. On construction it registers nine characteristic
 * classes, each keyed by its own UUID, in the map inherited from AbstractService. Seven of these
 * classes come from the shared base profile package. The other two, the admin and super password
 * characteristics, are this device's own subclasses of AbstractPasswordCharacteristic.
 */
package com.zalrirel.android.ble.service.w31x.w318.profile.service.productinformation;

import com.zalrirel.android.ble.base.profile.base.AbstractService;
import com.zalrirel.android.ble.base.profile.service.productinformation.DeviceNameCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.FactoryCommandCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.FeatureStateCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductUpTimeCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.ProductionDateCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.RandomPasswordCharacteristic;
import com.zalrirel.android.ble.base.profile.service.productinformation.RandomPasswordValidTimeCharacteristic;

import java.util.UUID;

public class ProductInformationService extends AbstractService {
    /**
     * Shares its last four UUID groups with the admin and super password characteristics and with
     * ConfigService; only the first group differs.
     */
    public static final UUID sUuid = UUID.fromString("00009f00-a37d-e411-bedb-50ed7800a5a5");
    
    /**
     * Public, so AbstractW318Profile, which is in a different package, can create it.
     */
    public ProductInformationService() {
        initCharacteristicMap();
    }
    
    /**
     * Each entry is keyed by the class's public sUuid constant. A class is therefore matched only
     * under the UUID it declares itself, and changing one of those constants changes what it is
     * registered under here.
     */
    private void initCharacteristicMap() {
        mCharacteristicClassMap.put(FeatureStateCharacteristic.sUuid, FeatureStateCharacteristic.class);
        mCharacteristicClassMap.put(RandomPasswordCharacteristic.sUuid, RandomPasswordCharacteristic.class);
        mCharacteristicClassMap.put(RandomPasswordValidTimeCharacteristic.sUuid, RandomPasswordValidTimeCharacteristic.class);
        mCharacteristicClassMap.put(AdminPasswordCharacteristic.sUuid, AdminPasswordCharacteristic.class);
        mCharacteristicClassMap.put(SuperPasswordCharacteristic.sUuid, SuperPasswordCharacteristic.class);
        mCharacteristicClassMap.put(DeviceNameCharacteristic.sUuid, DeviceNameCharacteristic.class);
        mCharacteristicClassMap.put(ProductionDateCharacteristic.sUuid, ProductionDateCharacteristic.class);
        mCharacteristicClassMap.put(ProductUpTimeCharacteristic.sUuid, ProductUpTimeCharacteristic.class);
        mCharacteristicClassMap.put(FactoryCommandCharacteristic.sUuid, FactoryCommandCharacteristic.class);
    }

    @Override
    public UUID getUuid() {
        return sUuid;
    }
}
