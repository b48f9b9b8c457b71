package com.zalrirel.android.ble.base.profile.base;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps characteristic UUIDs to classes. Subclasses register their classes in this map.
 */
public abstract class AbstractService implements Service {
    protected Map<UUID, Class> mCharacteristicClassMap;

    public AbstractService() {
        mCharacteristicClassMap = new HashMap<>();
    }

    @Override
    public Characteristic getCharacteristic(UUID uuid) {
        try {
            // A new instance is created on each lookup. An unknown UUID yields null from the map,
            // and null is returned.
            Class characteristicClass = mCharacteristicClassMap.get(uuid);
            if (characteristicClass == null) {
                return null;
            }
            Characteristic result = (Characteristic) characteristicClass.newInstance();
            result.init(this);
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
