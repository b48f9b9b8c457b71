/*
 * Abstracts one GATT link to the BluetoothDevice given to setBluetoothDevice. Reads, writes, RSSI
 * reads and service discovery return void, and each has a matching event in the BleCallback given
 * to setCallback. refreshDeviceCache, requestMtu, requestConnectionPriority and
 * setCharacteristicNotification return booleans instead. Bonding starts with createBond or
 * removeBond, and bond state is read with getBondState or pushed in with onBondStateChanged.
 */
package com.zalrirel.android.ble.base.connector;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.zalrirel.android.ble.base.profile.base.Characteristic;

import java.util.UUID;

public interface BleConnector {

    void connect();
    void discoverServices();
    void disconnect();
    void close();
    boolean refreshDeviceCache();
    boolean setCharacteristicNotification(BluetoothGattCharacteristic bluetoothGattCharacteristic, boolean enable);
    void readCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic);
    void writeCharacteristic(BluetoothGattCharacteristic bluetoothGattCharacteristic);
    void readDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor);
    void writeDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor);
    void writeDescriptorWithWriteType(BluetoothGattDescriptor bluetoothGattDescriptor, int writeType);
    void readRemoteRssi();
    boolean requestMtu(int mtu);
    boolean requestConnectionPriority(int connectionPriority);

    void createBond();
    void removeBond();
    void onBondStateChanged(int bondState);

    void setCallback(BleCallback callback);

    BluetoothGattService getService(UUID uuid);
    BluetoothGattCharacteristic get(Characteristic characteristic);
    int getBondState();

    void setBluetoothDevice(BluetoothDevice bluetoothDevice);

    int getConnectionState();
}
