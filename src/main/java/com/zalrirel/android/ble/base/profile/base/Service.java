/*
 * Contract for a service: its UUID and lookup of characteristics by UUID.
 */
package com.zalrirel.android.ble.base.profile.base;

import java.util.UUID;

public interface Service {
    UUID getUuid();
    Characteristic getCharacteristic(UUID characteristicUuid);
}
