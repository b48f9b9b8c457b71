/*
 * Contract for a characteristic: a UUID, a raw byte value, and the service attached by init.
 */
package com.zalrirel.android.ble.base.profile.base;

import java.util.UUID;

public interface Characteristic {
    UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    UUID getUuid();

    void init(Service service);

    byte[] getValue();

    void setValue(byte[] value);

    Service getService();
}
