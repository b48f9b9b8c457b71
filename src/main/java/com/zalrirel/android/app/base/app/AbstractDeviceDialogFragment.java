/*
 * Dialog base that takes the shared DeviceManager from its host activity in onCreate and listens
 * to it only between onStart and onStop.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

public abstract class AbstractDeviceDialogFragment
        extends AbstractDialogFragment implements DeviceManager.Listener {
    protected DeviceManager mDeviceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AbstractMainActivity, or this cast throws ClassCastException.
        mDeviceManager = ((AbstractMainActivity) getActivity()).getDeviceManager();
    }

    @Override
    public void onStart() {
        super.onStart();
        mDeviceManager.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mDeviceManager.unregisterListener(this);
    }
}
