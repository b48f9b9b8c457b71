/*
 * Heater device manager that resumes mService in onStart and pauses it in onStop, each after the
 * base handling. It gives each device a DeviceHelperExt. That helper shows a tilt warning dialog
 * on a tilt update, or when the device is found tilted on connect. While mActivityStarted is false
 * it defers the dialog with mPendingTiltNotification and replays it in onStart. After data loads
 * it may toast that a firmware update exists.
 */
package com.zalrirel.android.app.heater.appbase;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrirel.android.app.base.app.DeviceManagerDefault;
import com.zalrirel.android.app.base.app.DialogOk;
import com.zalrirel.android.app.base.service.ble.FirmwareUpdateHelper;
import com.zalrirel.android.app.heater.service.Heater3;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.service.generalpowercontrol.AbstractPowerControlDevice;
import com.zalrirel.android.ble.service.heater.Heater;
import com.zalrirel.android.util.Utils;

public class HeaterManager extends DeviceManagerDefault {
    public HeaterManager(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mService != null) {
            mService.resume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mService != null) {
            mService.pause();
        }
    }

    @Override
    protected DeviceHelper createDeviceHelper(BleDevice device) {
        return new DeviceHelperExt(device);
    }

    private class DeviceHelperExt extends DeviceHelper {
        /**
         * Non-null while this helper's dialog is up; showTiltDialog skips creation while it is
         * set, so repeated tilt updates do not stack dialogs.
         */
        private DialogOk mTiltDialog;
        /**
         * Set when a tilt arrives while the activity is not started, and cleared when the dialog
         * is shown or dismissed.
         */
        private boolean mPendingTiltNotification;

        DeviceHelperExt(BleDevice device) {
            super(device);
        }

        @Override
        public void onStart() {
            super.onStart();
            // If mActivityStarted is still false after super.onStart, showTiltDialog simply sets
            // the flag again.
            if (mPendingTiltNotification) {
                showTiltDialog();
            }
        }

        @Override
        public void onDeviceUpdated(int message, Object data) {
            super.onDeviceUpdated(message, data);
            // tilt notification
            if (message == Heater.UpdateType.TILT) {
                // For TILT updates, data must be a non-null Boolean; anything else throws on the
                // cast or the unboxing.
                if ((Boolean) data) {
                    showTiltDialog();
                } else {
                    dismissTiltDialog();
                }
            }
        }

        private void showTiltDialog() {
            if (mActivityStarted) {
                mPendingTiltNotification = false;
                if (mTiltDialog == null) {
                    mTiltDialog = new DialogOk();
                    Bundle arguments = new Bundle();
                    arguments.putString("key.title", mDevice.getName());
                    arguments.putString("key.content", mActivity.getString(R.string.tilt_warning));
                    mTiltDialog.setArguments(arguments);
                    mTiltDialog.setCallback(new DialogOk.Callback() {
                        @Override
                        public void onOk() {
                            // connected
                            if (mDevice.getState() == BleDevice.State.CONNECTED) {
                                ((Heater) mDevice).resetTilt();
                            }
                            // Dismissing also nulls mTiltDialog, so a later tilt opens a fresh
                            // dialog.
                            dismissTiltDialog();
                        }
                    });
                    // The tag includes the device address, which keeps dialogs of different
                    // devices apart in the fragment manager.
                    mTiltDialog.show(mActivity.getSupportFragmentManager(),
                            "DialogOk" + mDevice.getAddress());
                }
            } else {
                mPendingTiltNotification = true;
            }
        }

        /**
         * Touches the dialog only while the activity is started, but clears the pending flag
         * either way. A tilt cleared while the activity is hidden is therefore not replayed in
         * onStart.
         */
        private void dismissTiltDialog() {
            if (mActivityStarted) {
                if (mTiltDialog != null) {
                    mTiltDialog.dismiss();
                    mTiltDialog = null;
                }
            }
            mPendingTiltNotification = false;
        }

        @Override
        protected void onStateUpdate(int state) {
            super.onStateUpdate(state);
            // connected
            if (state == BleDevice.State.CONNECTED) {
                // Checks the device's current tilt state on connect, so a tilt already active at
                // that point shows without waiting for a TILT update.
                if (((Heater) mDevice).isTiltTriggered()) {
                    showTiltDialog();
                }
            }
        }

        @Override
        protected void onDataLoaded() {
            // The notice is gated by a resource flag and then by FirmwareUpdateHelper.hasUpdate,
            // and it is skipped for a Heater3 in MODE_OTA.
            if (mActivity.getResources().getBoolean(R.bool.support_firmware_update)) {
                if (FirmwareUpdateHelper.hasUpdate(mDevice)) {
                    if (mDevice instanceof Heater3) {
                        if (((Heater3) mDevice).getNewHeater().getWorkMode() == AbstractPowerControlDevice.MODE_OTA) {
                            return; // no update notification in work mode 1
                        }
                    }
                    Utils.showToast(mActivity,
                            mActivity.getString(R.string.firmware_update_notification, mDevice.getName()),
                            Toast.LENGTH_LONG);
                }
            }
        }
    }
}
