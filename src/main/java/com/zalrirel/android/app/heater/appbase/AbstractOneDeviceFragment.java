/*
 * Heater-specific fragment base that exposes the inherited device as a Heater.
 */
package com.zalrirel.android.app.heater.appbase;

import android.os.Bundle;

import com.zalrirel.android.ble.service.heater.Heater;

public abstract class AbstractOneDeviceFragment extends com.zalrirel.android.app.base.app.AbstractOneDeviceFragment {
    protected Heater mHeater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast runs after super.onCreate; a device that is not a Heater throws
        // ClassCastException.
        mHeater = (Heater) mDevice;
    }
}
