/*
 * Event sink a BleConnector is given through setCallback: connection and bond changes, service
 * discovery, characteristic notifications, reads and writes, descriptor reads and writes, RSSI and
 * MTU results. Every event except onCharacteristicChange carries an int status beside its data.
 */
package com.zalrirel.android.ble.base.connector;

import android.bluetooth.BluetoothGattDescriptor;

import com.zalrirel.android.ble.base.profile.base.CharacteristicData;

public interface BleCallback {

    void onConnectionStateChange(int status, int newState);
    void onServicesDiscovered(int status);
    void onCharacteristicChange(CharacteristicData characteristicData);
    void onCharacteristicRead(CharacteristicData characteristicData, int status);
    void onCharacteristicWrite(CharacteristicData characteristicData, int status);
    void onDescriptorRead(BluetoothGattDescriptor bluetoothGattDescriptor, int status);
    void onDescriptorWrite(BluetoothGattDescriptor bluetoothGattDescriptor, int status);
    void onReadRemoteRssi(int rssi, int status);
    void onMtuChanged(int mtu, int status);
    void onBondStateChange(int status, int bondState);
}
