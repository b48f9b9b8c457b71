/*
 * Builds and tracks heater devices of three kinds, Heater, Heater2 and Heater3, each tied to one
 * advertised service UUID and one stored DeviceType. Scan results and stored HeaterData rows both
 * end in a createDevice overload, and generateDeviceData maps a live device back to a HeaterData
 * row. onDeviceScanned swaps a known but unavailable device for one of the kind its new
 * advertisement names, keeping its auto-connect flag. onUpdate saves the device on auto-connect
 * changes. The UUID list, the enum and the instanceof checks must stay in step, since each
 * unmatched case throws RuntimeException.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.app.base.service.ble.AbstractDeviceService;
import com.zalrirel.android.app.base.service.db.DeviceData;
import com.zalrirel.android.app.base.service.db.DeviceDatabase;
import com.zalrirel.android.app.heater.service.db.HeaterData;
import com.zalrirel.android.app.heater.service.db.HeaterDatabase;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.ble.service.w31x.profile.ConfigService;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HeaterService extends AbstractDeviceService {

    private static final String TAG = "HeaterService";

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected List<UUID> getDeviceBroadcastUuidList() {
        // The scan-based createDevice and onDeviceScanned test these same three UUIDs, so a UUID
        // added here without a branch there makes creation throw.
        List<UUID> uuidList=new ArrayList<>();
        uuidList.add(com.zalrirel.android.ble.service.heater.profile.HeaterService.sUuid);
        uuidList.add(ConfigService.sUuid);
        uuidList.add(com.zalrirel.android.ble.service.w31x.w318.profile.ConfigService.sUuid);
        return uuidList;
    }

    @Override
    protected DeviceDatabase createDeviceDatabaseInstance(Context context) {
        return new HeaterDatabase(context);
    }

    @Override
    protected BleDevice createDevice(Context context, DeviceData deviceData, Looper looper,
        boolean quitLooperWhenDestroy) {
        // The cast holds for records from HeaterDatabase, whose list holds only HeaterData.
        HeaterData heaterData=(HeaterData)deviceData;
        // HEATER_2 and HEATER_3 also receive mLastPower, which generateDeviceData always writes as
        // 100 for them; only DEFAULT gets back a last power it saved itself.
        switch(heaterData.mType) {
        case DEFAULT:
            return new Heater(context,heaterData.mName,heaterData.mAddress,
                heaterData.mLastPower,heaterData.mAutoConnect,looper,quitLooperWhenDestroy);
        case HEATER_2:
            return new Heater2(context,heaterData.mName,heaterData.mAddress,
                heaterData.mLastPower,heaterData.mAutoConnect,looper,quitLooperWhenDestroy);
        case HEATER_3:
            return new Heater3(context,heaterData.mName,heaterData.mAddress,
                heaterData.mLastPower,heaterData.mAutoConnect,looper,quitLooperWhenDestroy);
        default:
            throw new RuntimeException();
        }
    }

    @Override
    protected BleDevice createDevice(Context context, UUID uuid, BluetoothDevice bluetoothDevice,
        int rssi, boolean available, Looper looper, boolean quitLooperWhenDestroy) {
        // Example: an advertisement carrying the first ConfigService UUID yields a Heater2, and an
        // unlisted UUID throws.
        if(com.zalrirel.android.ble.service.heater.profile.HeaterService.sUuid.equals(uuid))
            return new Heater(context,bluetoothDevice,rssi,available,looper,quitLooperWhenDestroy);
        else if(ConfigService.sUuid.equals(uuid))
            return new Heater2(context,bluetoothDevice,rssi,available,looper,quitLooperWhenDestroy);
        else if(com.zalrirel.android.ble.service.w31x.w318.profile.ConfigService.sUuid.equals(uuid))
            return new Heater3(context,bluetoothDevice,rssi,available,looper,quitLooperWhenDestroy);
        else
            throw new RuntimeException();
    }

    @Override
    public void onDeviceScanned(BluetoothDevice bluetoothDevice, UUID uuid, int rssi) {
        LogExt.d(TAG,"onDeviceScanned("+bluetoothDevice.getAddress()+", "+uuid+", "+rssi+")");
        // Only an address already in mDeviceMap can need a kind change; new addresses go straight
        // to the base class.
        if(mDeviceMap.containsKey(bluetoothDevice.getAddress())) {
            BleDevice bleDevice=mDeviceMap.get(bluetoothDevice.getAddress());
            LogExt.d(TAG,"bleDevice="+bleDevice);
            boolean isHeater3=bleDevice instanceof Heater3;
            // A device passing both instanceof tests counts only as Heater3, so each device has
            // one kind for the mismatch test below.
            boolean isHeater2=bleDevice instanceof Heater2&&!isHeater3;
            // True when the UUID names a different kind than the stored object: Heater2 or Heater3
            // seeing the heater service UUID, anything but Heater2 seeing ConfigService, or
            // anything but Heater3 seeing the w318 ConfigService. Example: a plain Heater scanned
            // with ConfigService has isHeater2 false, so the second clause matches.
            if((isHeater2||isHeater3)&&com.zalrirel.android.ble.service.heater.profile.HeaterService.sUuid.equals(uuid)
                    ||(!isHeater2&&ConfigService.sUuid
                    .equals(uuid))
                    ||(!isHeater3&&com.zalrirel.android.ble.service.w31x.w318.profile.ConfigService.sUuid
                    .equals(uuid))) {
                // A mismatched device that is not UNAVAILABLE is left as it is, and the method
                // still returns, so the base handler never sees this scan.
                if(bleDevice.getState()==BleDevice.State.UNAVAILABLE) {
                    // Read before deleteDevice so the replacement keeps the old auto-connect
                    // setting.
                    boolean autoConnect=bleDevice.isAutoConnect();
                    deleteDevice(bleDevice);
                    BleDevice newDevice=createAndInitDevice(uuid,bluetoothDevice,rssi);
                    newDevice.setAutoConnect(autoConnect);
                    // The replacement is saved and marked as recorded before it enters the map and
                    // listeners hear of it; it connects last, and only if auto-connect was on.
                    save(newDevice);
                    newDevice.setHasRecord(true);
                    mDeviceMap.put(newDevice.getAddress(),newDevice);
                    notifyDeviceAdded(newDevice);
                    LogExt.d(TAG,"replace device from "+bleDevice+" to "+newDevice);
                    if(autoConnect)
                        newDevice.connect();
                }
                return;
            }
        }
        super.onDeviceScanned(bluetoothDevice,uuid,rssi);
    }

    @Override
    public void onUpdate(BleDevice bleDevice, int key, Object value) {
        // 10009: device data changed, persist it instead of forwarding
        if(key!=BleDevice.UpdateType.AUTO_CONNECT) {
            super.onUpdate(bleDevice,key,value);
            return;
        }
        save(bleDevice);
    }

    @Override
    protected DeviceData generateDeviceData(BleDevice bleDevice) {
        // Heater3 is tested first, then Heater2, then Heater, so a device matching more than one
        // check gets the first matching type. Heater2 and Heater3 rows store a fixed last power of
        // 100; only Heater reports its own.
        if(bleDevice instanceof Heater3)
            return new HeaterData(bleDevice.getName(),bleDevice.getAddress(),
                    HeaterData.DeviceType.HEATER_3.toString(),100,bleDevice.isAutoConnect());
        else if(bleDevice instanceof Heater2)
            return new HeaterData(bleDevice.getName(),bleDevice.getAddress(),
                HeaterData.DeviceType.HEATER_2.toString(),100,bleDevice.isAutoConnect());
        else if(bleDevice instanceof Heater) {
            Heater heater=(Heater)bleDevice;
            return new HeaterData(heater.getName(),heater.getAddress(),
                HeaterData.DeviceType.DEFAULT.toString(),heater.getLastPower(),heater.isAutoConnect());
        } else throw new RuntimeException();
    }
}
