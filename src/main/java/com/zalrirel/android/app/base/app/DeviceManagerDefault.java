/*
 * Connects a BLE device service to an activity. It registers itself as the service's listener,
 * keeps one DeviceHelper per device address, and passes device add, update and delete events on to
 * the registered DeviceManager listeners. Service callbacks are posted to the UI thread, where
 * each helper answers updates with toasts or with password, compatibility, security-level and bond
 * dialogs. A scan asked for through startScan reaches the service only once a service is attached
 * and permission is granted, and onCreate and setHasPermission retry a request that is waiting.
 * Dialogs are shown only between onStart and onStop; ones asked for while stopped are remembered
 * and replayed on the next onStart.
 */
package com.zalrirel.android.app.base.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrirel.android.app.base.service.ble.AbstractDeviceService;
import com.zalrirel.android.app.base.service.ble.DeviceServiceListener;
import com.zalrirel.android.app.base.service.ble.FirmwareUpdateHelper;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.password.AbstractPasswordBleDevice;
import com.zalrirel.android.ble.base.device.password.Settings;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceManagerDefault implements DeviceManager, DeviceServiceListener {
    private static final String                 TAG = "DeviceManagerDefault";

    protected AppCompatActivity                 mActivity;
    /**
     * True between onStart and onStop; every dialog show and dismiss in DeviceHelper checks it
     * before touching the fragment manager.
     */
    protected boolean                           mActivityStarted;
    protected AbstractDeviceService             mService;
    /**
     * Listeners are notified in the order they registered; the same listener cannot be added
     * twice.
     */
    protected List<DeviceManager.Listener>      mListenerList = new ArrayList<>();
    /**
     * Keyed by BleDevice.getAddress(); filled by initDeviceMap and onDeviceAdded, and an entry is
     * removed by onDeviceDeleted.
     */
    protected Map<String, DeviceHelper>         mDeviceHelperMap = new HashMap<>();

    /**
     * True only while the service has actually been told to scan, so mService.startScan is not
     * called a second time.
     */
    private boolean                             mScanStarted;
    /**
     * The caller's wish to scan, kept even when the scan cannot start yet, so onCreate and
     * setHasPermission can start it later.
     */
    private boolean                             mScanTriggered;
    private boolean                             mHasPermission;

    public DeviceManagerDefault(AppCompatActivity activity) {
        mActivity = activity;
    }

    @Override
    public void registerListener(DeviceManager.Listener listener) {
        LogExt.d(TAG, "registerListener("+listener+")");
        // Registering a listener twice is treated as a programming error and throws, rather than
        // being ignored.
        if(mListenerList.contains(listener)) {
            throw new RuntimeException("duplicate listener "+listener);
        }
        mListenerList.add(listener);
    }

    @Override
    public void unregisterListener(DeviceManager.Listener listener) {
        LogExt.d(TAG, "unregisterListener("+listener+")");
        // Removing a listener that was never registered throws, in the same way as a duplicate
        // registration.
        if(!mListenerList.contains(listener)) {
            throw new RuntimeException("inexistent listener "+listener);
        }
        mListenerList.remove(listener);
    }

    @Override
    public void onCreate(AbstractDeviceService service) {
        LogExt.d(TAG,"onCreate(...)");
        // Only the first service is taken; further calls are ignored until onDestroy sets mService
        // back to null.
        if(mService == null) {
            mService = service;
            mService.registerListener(this);
            // Must follow the mService assignment. It notifies listeners about each existing
            // device directly on the calling thread, so only listeners registered before this
            // point hear about those devices.
            initDeviceMap();
            // Example: startScan was called before the service attached and permission was already
            // granted, so mScanTriggered is true but nothing started; the scan starts here.
            if(mScanTriggered && mHasPermission) {
                startScan();
            }
        }
    }

    protected void initDeviceMap() {
        for(BleDevice device : mService.getDeviceList()) {
            // put replaces any helper already stored under the same address.
            mDeviceHelperMap.put(device.getAddress(), createDeviceHelper(device));
            notifyDeviceAdded(device);
        }
    }

    /**
     * Subclasses can override this to supply their own DeviceHelper subclass; every helper is
     * created through it.
     */
    protected DeviceHelper createDeviceHelper(BleDevice device) {
        return new DeviceHelper(device);
    }

    public AppCompatActivity getActivity() {
        return mActivity;
    }

    @Override
    public void startScan() {
        LogExt.d(TAG,"startScan()");
        // Recorded even when the scan cannot start yet, so that onCreate or setHasPermission can
        // start it later.
        mScanTriggered = true;
        // All three conditions are needed; mScanStarted keeps a second call from reaching the
        // service again.
        if(!mScanStarted && mHasPermission && mService != null) {
            mService.startScan();
            mScanStarted = true;
        }
    }

    @Override
    public void onStart() {
        LogExt.d(TAG,"onStart()");
        // Repeated onStart calls without an onStop do nothing. Each helper then closes stale
        // dialogs and replays the ones that are waiting.
        if(!mActivityStarted) {
            mActivityStarted = true;
            for(String key : mDeviceHelperMap.keySet()) {
                mDeviceHelperMap.get(key).onStart();
            }
        }
    }

    @Override
    public void onStop() {
        LogExt.d(TAG,"onStop()");
        if(mActivityStarted) {
            mActivityStarted = false;
            for(String key : mDeviceHelperMap.keySet()) {
                mDeviceHelperMap.get(key).onStop();
            }
        }
    }

    @Override
    public void stopScan() {
        LogExt.d(TAG, "stopScan()");
        // Cleared even when no scan is running, so a later setHasPermission or onCreate will not
        // start one.
        mScanTriggered = false;
        if(mScanStarted && mService != null) {
            mService.stopScan();
            mScanStarted = false;
        }
    }

    @Override
    public void onDestroy() {
        LogExt.d(TAG, "onDestroy(...)");
        if(mService != null) {
            // Runs before the listener is removed. Because stopScan clears mScanTriggered, a new
            // service attached later will not scan until startScan is called again.
            // mDeviceHelperMap is not cleared, so a later onCreate re-adds each device by address
            // and notifies listeners again.
            stopScan();
            mService.unregisterListener(this);
            mService = null;
        }
    }

    @Override
    public void setHasPermission(boolean hasPermission) {
        // Setting this to false does not stop a running scan; it only affects later starts.
        mHasPermission = hasPermission;
        // startScan is guarded by mScanStarted, so calling it here when a scan is already running
        // does nothing.
        if(mScanTriggered && mService != null) {
            startScan();
        }
    }

    @Override
    public Map<String, BleDevice> getDeviceMap() {
        // Returns a new map on each call, so callers cannot change mDeviceHelperMap through it.
        HashMap<String, BleDevice> map = new HashMap<String, BleDevice>();
        for(String key : mDeviceHelperMap.keySet()) {
            map.put(key, mDeviceHelperMap.get(key).getDevice());
        }
        return map;
    }

    @Override
    public BleDevice getDevice(String address) {
        DeviceHelper helper = mDeviceHelperMap.get(address);
        // Returns null for an address that has no helper.
        return helper != null ? helper.getDevice() : null;
    }

    @Override
    public void onDeviceAdded(final BleDevice device) {
        // Service callbacks are moved to the UI thread, so mDeviceHelperMap and the dialogs are only
        // changed there.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogExt.v(TAG, "onDeviceAdded(...)");
                // A new helper replaces any existing one for the same address, so its dialog and
                // pending state start fresh.
                mDeviceHelperMap.put(device.getAddress(), createDeviceHelper(device));
                // Listeners are told about the device through the helper, on the UI thread.
                mDeviceHelperMap.get(device.getAddress()).onDeviceAdded();
            }
        });
    }

    protected void notifyDeviceAdded(BleDevice device) {
        for(DeviceManager.Listener listener : mListenerList) {
            listener.onDeviceAdded(device);
        }
    }

    @Override
    public void onDeviceUpdated(final BleDevice device, final int updateType, final Object updateContent) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogExt.v(TAG, "onDeviceUpdated(...)");
                // An update for an address with no helper is dropped, and listeners are not told,
                // because only the helper notifies them.
                DeviceHelper deviceHelper = mDeviceHelperMap.get(device.getAddress());
                if(deviceHelper != null) {
                    deviceHelper.onDeviceUpdated(updateType, updateContent);
                }
            }
        });
    }

    protected void notifyDeviceUpdated(BleDevice device, int updateType, Object updateContent) {
        for(DeviceManager.Listener listener : mListenerList) {
            listener.onDeviceUpdated(device, updateType, updateContent);
        }
    }

    @Override
    public void onDeviceDeleted(final BleDevice device) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogExt.v(TAG, "onDeviceDeleted(...)");
                // The helper is removed before it notifies listeners, so getDevice already returns
                // null for this address while they run.
                DeviceHelper deviceHelper = mDeviceHelperMap.remove(device.getAddress());
                if(deviceHelper != null) {
                    deviceHelper.onDeviceDeleted();
                }
            }
        });
    }

    protected void notifyDeviceDeleted(BleDevice device) {
        for(DeviceManager.Listener listener : mListenerList) {
            listener.onDeviceDeleted(device);
        }
    }

    @Override
    public void deleteDevice(BleDevice device) {
        // mService must be attached, between onCreate and onDestroy; otherwise this throws a
        // NullPointerException.
        mService.deleteDevice(device);
    }

    /**
     * Per-device UI state. Each dialog kind has a reference that is non-null while it is shown,
     * plus a pending flag that is set when it was asked for while the activity was stopped.
     */
    public class DeviceHelper {
        protected BleDevice         mDevice;
        private DialogPasswordCreate mCreatePasswordDialog;
        private boolean             mPendingCreatePasswordNotification;
        private boolean             mPendingVerifyPasswordNotification;
        private DialogPasswordVerify mVerifyPasswordDialog;
        private DialogOk             mCompatibilityIssueDialog;
        /**
         * The error string id replayed by onStart for a waiting create or verify password dialog.
         * Both dialogs share it, and -1 means no error line.
         */
        private int                 mPendingError;
        /**
         * The string resource id shown as the content of a replayed compatibility dialog.
         */
        private int                 mPendingCompatibilityIssue;
        private boolean             mPendingCompatibilityIssueNotification;
        private DialogOkCancel      mReduceSecurityLevelDialog;
        private boolean             mPendingReduceSecurityLevelNotification;

        private DialogOkCancel      mFailToRemoveBondDialog;
        private boolean             mPendingFailToRemoveBondNotification;

        public DeviceHelper(BleDevice device) {
            mDevice = device;
        }

        public void onStart() {
            // A password dialog left open from before the stop is closed unless the device is
            // still connecting, because password entry only applies during a connection attempt.
            if(mCreatePasswordDialog != null && mDevice.getState() != BleDevice.State.CONNECTING) {
                dismissCreatePasswordDialog();
            }
            if(mVerifyPasswordDialog != null && mDevice.getState() != BleDevice.State.CONNECTING) {
                dismissVerifyPasswordDialog();
            }
            // Replay runs after the stale dialogs are closed; the show methods clear each pending
            // flag once the activity counts as started.
            if(mPendingCreatePasswordNotification) {
                showCreatePasswordDialog(mPendingError);
            }
            if(mPendingVerifyPasswordNotification) {
                showVerifyPasswordDialog(mPendingError);
            }
            if(mPendingCompatibilityIssueNotification) {
                showCompatibilityIssueDialog(mPendingCompatibilityIssue);
            }
            if(mPendingReduceSecurityLevelNotification) {
                showReduceSecurityLevelRequestDialog();
            }
            if(mPendingFailToRemoveBondNotification) {
                showFailToRemoveBondDialog();
            }
        }

        /**
         * Nothing happens on stop; open dialogs stay referenced so that onStart can decide whether
         * to keep them.
         */
        public void onStop() {}

        public BleDevice getDevice() {
            return mDevice;
        }

        public void onDeviceAdded() {
            LogExt.v(TAG,"["+mDevice.getAddress()+"].onDeviceAdded()");
            notifyDeviceAdded(mDevice);
        }

        public void onDeviceUpdated(int updateType, Object updateContent) {
            LogExt.v(TAG,"["+mDevice.getAddress()+"].onDeviceUpdated("+updateType+", "+ updateContent+")");
            // Each case may show UI. After the switch, every update, including unknown types, is
            // passed on to listeners.
            switch(updateType) {
                case BleDevice.UpdateType.STATE: // connection state changed
                    // For STATE and ERROR, updateContent must be an Integer; the cast unboxes it
                    // and throws for any other type.
                    onStateUpdate((int)updateContent);
                    break;
                case BleDevice.UpdateType.DATA_LOADED: // device data loaded
                    onDataLoaded();
                    break;
                case BleDevice.UpdateType.ERROR: // error reported, content is the error code
                    switch ((int) updateContent) {
                        case BleDevice.Error.CONNECT_FAIL:
                            Utils.showToast(mActivity, R.string.connect_error, Toast.LENGTH_LONG);
                            break;
                        case BleDevice.Error.SERVICE_COMPATIBILITY_FAIL:
                            Utils.showToast(mActivity, mActivity.getString(R.string.device_recognition_error));
                            break;
                        case BleDevice.Error.CREATE_BOND_FAIL:
                            showCompatibilityIssueDialog(R.string.device_compatibility_issue_when_connect);
                            break;
                        case BleDevice.Error.REMOVE_BOND_FAIL:
                            showFailToRemoveBondDialog();
                            break;
                        case AbstractPasswordBleDevice.Error.CREATE_BOND_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL:
                        case AbstractPasswordBleDevice.Error.READ_TIMEOUT_BUT_REQUEST_REDUCE_SECURITY_LEVEL:
                            showReduceSecurityLevelRequestDialog();
                            break;
                        case AbstractPasswordBleDevice.Error.CREATE_PASSWORD_FAIL:
                        case AbstractPasswordBleDevice.Error.CREATE_PASSWORD_WRONG_VALUE:
                            // Example: CREATE_PASSWORD_FAIL shows the dialog with
                            // password_create_error, and CREATE_PASSWORD_WRONG_VALUE shows it with
                            // password_wrong.
                            showCreatePasswordDialog((int) updateContent == AbstractPasswordBleDevice.Error.CREATE_PASSWORD_FAIL ? R.string.password_create_error : R.string.password_wrong);
                            break;
                        case AbstractPasswordBleDevice.Error.CREATE_PASSWORD_FAIL_PARTIALLY:
                            Utils.showToast(mActivity, R.string.password_create_error_partial);
                            break;
                        case AbstractPasswordBleDevice.Error.VERIFY_PASSWORD_FAIL:
                        case AbstractPasswordBleDevice.Error.VERIFY_PASSWORD_OLD_PASSWORD_ERROR:
                            // Verification errors open the dialog again only while the connection
                            // attempt is still running.
                            if(mDevice.getState() == BleDevice.State.CONNECTING) {
                                showVerifyPasswordDialog((int) updateContent == AbstractPasswordBleDevice.Error.VERIFY_PASSWORD_FAIL ? R.string.password_verify_error : R.string.password_wrong);
                            }
                            break;
                    }
                    break;
                case AbstractPasswordBleDevice.UpdateType.NEED_CREATE_PASSWORD: // password creation requested
                    if(mDevice.getState() == BleDevice.State.CONNECTING) {
                        showCreatePasswordDialog();
                    }
                    break;
                case AbstractPasswordBleDevice.UpdateType.NEED_VERIFY_PASSWORD: // password verification requested
                    if(mDevice.getState() == BleDevice.State.CONNECTING) {
                        showVerifyPasswordDialog();
                    }
                    break;
            }
            // Listeners are notified after the helper has handled the update itself.
            notifyDeviceUpdated(getDevice(), updateType, updateContent);
        }

        private void showCreatePasswordDialog() {
            // -1 means no error line; only values of 0 or more are put into the arguments.
            showCreatePasswordDialog(-1);
        }

        /**
         * When started, this clears the pending flag and shows the dialog. If the dialog is
         * already open, nothing changes and the new error is not displayed. When stopped, the
         * error is stored for onStart.
         */
        private void showCreatePasswordDialog(int error) {
            if(mActivityStarted) {
                mPendingCreatePasswordNotification = false;
                if (mCreatePasswordDialog == null) {
                    mCreatePasswordDialog = new DialogPasswordCreate();
                    Bundle args = new Bundle();
                    args.putString("key.title", mDevice.getName());
                    if (error >= 0) {
                        args.putInt("key.error", error);
                    }
                    mCreatePasswordDialog.setArguments(args);
                    mCreatePasswordDialog.setCallback(new DialogPasswordCreate.Callback() {
                        @Override
                        public void onCreatePassword(String password) {
                            // The dialog is dismissed first so that its reference is null and a
                            // later error can open a new one. The device is then cast to
                            // AbstractPasswordBleDevice to send the password.
                            dismissCreatePasswordDialog();
                            ((AbstractPasswordBleDevice) mDevice).createPassword(password);
                        }

                        @Override
                        public void onCancel() {
                            dismissCreatePasswordDialog();
                            // Cancelling password creation disconnects the device, which ends the
                            // connection attempt.
                            mDevice.disconnect();
                        }
                    });
                    mCreatePasswordDialog.show(mActivity.getSupportFragmentManager(), "DialogPasswordCreate");
                }
            } else {
                // Remembered for onStart, which replays the dialog with mPendingError.
                mPendingCreatePasswordNotification = true;
                mPendingError = error;
            }
        }

        private void dismissCreatePasswordDialog() {
            // While stopped, the dialog is left open and its reference is kept; onStart later
            // closes it if the device is no longer connecting.
            if(mActivityStarted) {
                if(mCreatePasswordDialog != null) {
                    mCreatePasswordDialog.dismiss();
                    mCreatePasswordDialog = null;
                }
            }
            // The pending flag is cleared in both cases, so a request that no longer applies is
            // not replayed.
            mPendingCreatePasswordNotification = false;
        }

        private void showVerifyPasswordDialog() {
            showVerifyPasswordDialog(-1);
        }

        /**
         * Same pattern as the create dialog: it shows once, does nothing while already open, and
         * stores the error while stopped.
         */
        private void showVerifyPasswordDialog(int error) {
            if(mActivityStarted) {
                mPendingVerifyPasswordNotification = false;
                if (mVerifyPasswordDialog == null) {
                    mVerifyPasswordDialog = new DialogPasswordVerify();
                    Bundle args = new Bundle();
                    args.putString("key.title", mDevice.getName());
                    if (error >= 0) {
                        args.putInt("key.error", error);
                    }
                    mVerifyPasswordDialog.setArguments(args);
                    mVerifyPasswordDialog.setCallback(new DialogPasswordVerify.Callback() {
                        @Override
                        public void onVerifyPassword(String password) {
                            // Dismissed before verifyPassword for the same reason as in creation,
                            // so a follow-up error can show a new dialog.
                            dismissVerifyPasswordDialog();
                            ((AbstractPasswordBleDevice) mDevice).verifyPassword(password);
                        }

                        @Override
                        public void onCancel() {
                            dismissVerifyPasswordDialog();
                            // Cancelling verification disconnects the device.
                            mDevice.disconnect();
                        }
                    });
                    mVerifyPasswordDialog.show(mActivity.getSupportFragmentManager(), "DialogPasswordVerify");
                }
            } else {
                mPendingVerifyPasswordNotification = true;
                mPendingError = error;
            }
        }

        private void dismissVerifyPasswordDialog() {
            if(mActivityStarted) {
                if (mVerifyPasswordDialog != null) {
                    mVerifyPasswordDialog.dismiss();
                    mVerifyPasswordDialog = null;
                }
            }
            mPendingVerifyPasswordNotification = false;
        }

        /**
         * Here error is a string resource id passed to getString, not a device error code.
         */
        private void showCompatibilityIssueDialog(int error) {
            if(mActivityStarted) {
                mPendingCompatibilityIssueNotification = false;
                if (mCompatibilityIssueDialog == null) {
                    mCompatibilityIssueDialog = new DialogOk();
                    Bundle args = new Bundle();
                    args.putString("key.title", mDevice.getName());
                    args.putString("key.content", mActivity.getString(error));
                    mCompatibilityIssueDialog.setArguments(args);
                    mCompatibilityIssueDialog.setCallback(new DialogOk.Callback() {
                        @Override
                        public void onOk() {
                            dismissCompatibilityIssueDialog();
                        }
                    });
                    mCompatibilityIssueDialog.show(mActivity.getSupportFragmentManager(), "DialogOk");
                }
            } else {
                mPendingCompatibilityIssueNotification = true;
                mPendingCompatibilityIssue = error;
            }
        }

        /**
         * Unlike the password dismiss methods, this leaves the pending flag as it is.
         */
        private void dismissCompatibilityIssueDialog() {
            if(mActivityStarted) {
                if (mCompatibilityIssueDialog != null) {
                    mCompatibilityIssueDialog.dismiss();
                    mCompatibilityIssueDialog = null;
                }
            }
        }

        private void showReduceSecurityLevelRequestDialog() {
            if(mActivityStarted) {
                mPendingReduceSecurityLevelNotification = false;
                if (mReduceSecurityLevelDialog == null) {
                    mReduceSecurityLevelDialog = new DialogOkCancel();
                    Bundle args = new Bundle();
                    args.putCharSequence("key.title", mDevice.getName());
                    args.putCharSequence("key.content", mActivity.getString(R.string.device_compatibility_issue_reduce_security_level));
                    mReduceSecurityLevelDialog.setArguments(args);
                    mReduceSecurityLevelDialog.setCallback(new DialogOkCancel.Callback() {
                        @Override
                        public void onOk() {
                            // Ok saves the reduced security level through Settings before the
                            // dialog is closed; Cancel only closes it.
                            Settings.setSecurityLevelReduced(mActivity, true);
                            dismissReduceSecurityLevelRequestDialog();
                        }

                        @Override
                        public void onCancel() {
                            dismissReduceSecurityLevelRequestDialog();
                        }
                    });
                    mReduceSecurityLevelDialog.show(mActivity.getSupportFragmentManager(), "DialogOkCancel");
                }
            } else {
                mPendingReduceSecurityLevelNotification = true;
            }
        }

        private void dismissReduceSecurityLevelRequestDialog() {
            if(mActivityStarted) {
                if (mReduceSecurityLevelDialog != null) {
                    mReduceSecurityLevelDialog.dismiss();
                    mReduceSecurityLevelDialog = null;
                }
            }
        }

        private void showFailToRemoveBondDialog() {
            if(mActivityStarted) {
                mPendingFailToRemoveBondNotification = false;
                if (mFailToRemoveBondDialog == null) {
                    mFailToRemoveBondDialog = new DialogOkCancel();
                    Bundle args = new Bundle();
                    args.putCharSequence("key.title", mDevice.getName());
                    args.putCharSequence("key.content", mActivity.getString(R.string.fail_to_remove_bond));
                    // The positive button is relabelled because Ok opens the system Bluetooth
                    // settings.
                    args.putCharSequence("key.positive_button.text", mActivity.getString(R.string.bluetooth_setting));
                    mFailToRemoveBondDialog.setArguments(args);
                    mFailToRemoveBondDialog.setCallback(new DialogOkCancel.Callback() {
                        @Override
                        public void onOk() {
                            // This action string is the same as
                            // Settings.ACTION_BLUETOOTH_SETTINGS, so the system Bluetooth settings
                            // screen opens.
                            Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");
                            mActivity.startActivity(intent);
                            dismissFailToRemoveBondDialog();
                        }

                        @Override
                        public void onCancel() {
                            dismissFailToRemoveBondDialog();
                        }
                    });
                    mFailToRemoveBondDialog.show(mActivity.getSupportFragmentManager(), "DialogOkCancel");
                }
            } else {
                mPendingFailToRemoveBondNotification = true;
            }
        }

        private void dismissFailToRemoveBondDialog() {
            if(mActivityStarted) {
                if (mFailToRemoveBondDialog != null) {
                    mFailToRemoveBondDialog.dismiss();
                    mFailToRemoveBondDialog = null;
                }
            }
        }

        protected void onStateUpdate(int state) {
            // Once the device leaves CONNECTING, whether connected or disconnected, both password
            // dialogs are closed and any pending ones are dropped.
            if(state != BleDevice.State.CONNECTING) {
                dismissCreatePasswordDialog();
                dismissVerifyPasswordDialog();
            }
        }

        protected void onDataLoaded() {
            // After the device data loads, a long toast names the device when FirmwareUpdateHelper
            // reports an update.
            if(FirmwareUpdateHelper.hasUpdate(mDevice)) {
                Utils.showToast(mActivity, mActivity.getString(R.string.firmware_update_notification, mDevice.getName()), Toast.LENGTH_LONG);
            }
        }

        public void onDeviceDeleted() {
            LogExt.v(TAG,"["+mDevice.getAddress()+"].onDeviceDeleted()");
            // Listeners are notified from the helper, which has already been removed from
            // mDeviceHelperMap.
            notifyDeviceDeleted(getDevice());
        }
    }
}
