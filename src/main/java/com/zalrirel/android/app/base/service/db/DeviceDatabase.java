/*
 * Contract for a device store: list, save and delete device records, and close it.
 */
package com.zalrirel.android.app.base.service.db;

import java.util.List;

public interface DeviceDatabase {
    public List<DeviceData> getDeviceDataList();
    public void save(DeviceData deviceData);
    public void delete(DeviceData deviceData);

    public void close();
}
