// Part of the phone stand-in (the host): pairing as a phone's Bluetooth stack does it. Robolectric's
// own shadow answers createBond with a fixed value and sends no broadcast; here bonding moves
// through BONDING to BONDED (or back to NONE when the heater refuses) and each step is broadcast.
// removeBond unpairs. robolectric.properties names this shadow.
package com.raldaria.heater.host;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class PhoneBluetoothDevice extends ShadowBluetoothDevice {

    private static final int STEP_MILLIS = 200;

    @RealObject
    private BluetoothDevice mReal;

    @Implementation
    @Override
    protected boolean createBond() {
        if (getBondState() != BluetoothDevice.BOND_NONE) return false;
        StandInHeater heater = Radio.heaterAt(mReal.getAddress());
        boolean refused = heater == null || heater.refusesBonding() || !heater.isNear();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> change(BluetoothDevice.BOND_BONDING));
        // The outcome is fixed when createBond is called and always arrives STEP_MILLIS later,
        // with no pairing request in between; on a real phone the result and its timing come from
        // the exchange with the device.
        handler.postDelayed(() -> change(refused ? BluetoothDevice.BOND_NONE : BluetoothDevice.BOND_BONDED),
                STEP_MILLIS);
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        if (getBondState() == BluetoothDevice.BOND_NONE) return false;
        new Handler(Looper.getMainLooper()).post(() -> change(BluetoothDevice.BOND_NONE));
        return true;
    }

    private void change(int state) {
        int previous = getBondState();
        setBondState(state);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mReal)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
