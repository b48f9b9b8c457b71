package com.zalrirel.android.app.base.service.db;

/**
 * Stored device record identified by a string ID.
 */
public interface DeviceData {
    /**
     *
     * @return unique ID for each device
     */
    public String getId();
}
