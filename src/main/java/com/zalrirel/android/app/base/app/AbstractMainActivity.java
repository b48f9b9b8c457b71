/*
 * Drives the main screen of a Bluetooth LE app: onCreate builds a DeviceManager, shows a welcome
 * fragment or skips straight to the main fragment, and binds the device service whose instance is
 * handed to the manager. After the welcome step it checks the Bluetooth permissions for the
 * running Android version. If any are missing, the OK button of an explanation dialog triggers the
 * runtime request, and a full grant marks the manager as permitted and asks the user to turn
 * Bluetooth on. Lifecycle calls are forwarded to the manager, and stopping the activity schedules
 * a delayed message that finishes it unless it starts again first.
 */
package com.zalrirel.android.app.base.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.zalrirel.android.app.base.service.ble.AbstractDeviceService;
import com.zalrirel.android.ble.base.util.BluetoothUtils;
import com.zalrirel.android.util.LogExt;

public abstract class AbstractMainActivity extends AbstractActivity
        implements AbstractWelcomeFragment.WelcomeTimeoutListener,
        DialogOk.Callback {
    private static final String TAG = "ActivityMain";

    /**
     * Minutes the activity may stay stopped before it finishes itself; subclasses change the value
     * through getAutoQuitMinutes.
     */
    private static final int AUTO_QUIT_MINUTES = 5; // 5 minutes

    // message
    private static final int MSG_QUIT = 0;
    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * constructs the activity; it carries only the delayed MSG_QUIT.
     */
    private Handler mHandler = new MyHandler();

    /**
     * Set once onWelcomeTimeout has run, whether from the welcome fragment's timer or directly
     * from onCreate.
     */
    protected boolean mWelcomeDone;

    /**
     * Guards binding so the service is bound at most once and unbindService is called only after
     * bindService returned without throwing.
     */
    private boolean mIsBound;
    /**
     * Passes the bound service instance to the device manager on connect and tears the manager
     * down on disconnect; the cast expects the service from getServiceClass to return an
     * AbstractDeviceService.LocalBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mDeviceManager.onCreate(((AbstractDeviceService.LocalBinder) service).getService());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDeviceManager.onDestroy();
        }
    };

    protected DeviceManager mDeviceManager;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the superclass restores no saved state,
        // so after recreation the welcome or main fragment is shown afresh rather than restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // The manager must exist before the welcome step and the binding, because onWelcomeTimeout
        // and the service callbacks both use it.
        mDeviceManager = createDeviceManager(this);
        if (hasWelcomeFragment()) {
            showWelcomeFragment();
        } else {
            // Without a welcome fragment the post-welcome step runs at once, synchronously inside
            // onCreate.
            onWelcomeTimeout();
        }

        doBindService();
    }

    /**
     * Factory hook; subclasses override it to supply another DeviceManager implementation.
     */
    protected DeviceManager createDeviceManager(AppCompatActivity activity) {
        return new DeviceManagerDefault(activity);
    }

    protected abstract boolean hasWelcomeFragment();

    protected abstract void showWelcomeFragment();

    protected abstract void showMainFragment();

    /**
     * Shows the main UI, then either marks permission and prompts for Bluetooth, or first explains
     * why permission is needed.
     */
    @Override
    public void onWelcomeTimeout() {
        showMainFragment();
        if (hasPermission()) {
            mDeviceManager.setHasPermission(true);
            launchEnableBluetoothDialogIfNeed();
        } else {
            explainPermission();
        }
        mWelcomeDone = true;
    }

    /**
     * Checks the permission set for the running SDK: below Android 10 (Q) BLUETOOTH,
     * BLUETOOTH_ADMIN and coarse location; on Android 10 and 11 the same set with fine location;
     * from Android 12 (S) BLUETOOTH_SCAN and BLUETOOTH_CONNECT. It returns true only if every
     * permission in the set is granted, and the && stops checking after the first missing one.
     */
    protected boolean hasPermission() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionGranted = permissionGranted &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                            == PackageManager.PERMISSION_GRANTED;
            permissionGranted = permissionGranted &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                            == PackageManager.PERMISSION_GRANTED;
            permissionGranted = permissionGranted &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionGranted = permissionGranted &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH)
                            == PackageManager.PERMISSION_GRANTED;
            permissionGranted = permissionGranted &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN)
                            == PackageManager.PERMISSION_GRANTED;
            permissionGranted = permissionGranted &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
        } else {
            permissionGranted = permissionGranted &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)
                            == PackageManager.PERMISSION_GRANTED;
            permissionGranted = permissionGranted &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED;
        }
        return permissionGranted;
    }

    /**
     * Kept so that onOk can dismiss the same dialog instance that was shown.
     */
    private DialogOk mExplainBlePermissionDialog;

    /**
     * The dialog reads its title and body from the "key.title" and "key.content" arguments; this
     * activity is its callback, so its OK button leads to onOk.
     */
    protected void explainPermission() {
        mExplainBlePermissionDialog = new DialogOk();
        Bundle args = new Bundle();
        args.putString("key.title", getString(R.string.request_ble_permission_title));
        args.putString("key.content", getString(R.string.request_ble_permission_description));
        mExplainBlePermissionDialog.setArguments(args);
        mExplainBlePermissionDialog.setCallback(this);
        mExplainBlePermissionDialog.show(getSupportFragmentManager(), "DialogOk");
    }

    @Override
    public void onOk() {
        mExplainBlePermissionDialog.dismiss();
        // The runtime request is made only after the user acknowledges the explanation.
        requestPermission();
    }

    private static final int REQUEST_CODE_PERMISSION = 1;

    /**
     * Requests the same per-version sets that hasPermission checks, so the two methods must change
     * together; the answer arrives in onRequestPermissionsResult under REQUEST_CODE_PERMISSION.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST_CODE_PERMISSION);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, REQUEST_CODE_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
            }, REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                // Any denied permission leaves the manager without permission and skips the
                // Bluetooth-enable prompt; an empty result array counts as not granted.
                if (grantResults.length == 0) {
                    return;
                }
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // Reached only when every entry is granted: on Android 12, [GRANTED, GRANTED] gets
                // here, while [GRANTED, DENIED] returns at the second entry.
                mDeviceManager.setHasPermission(true);
                executeAfterPermissionGranted();
                break;
        }
    }

    /**
     * Hook run only after a full grant from the runtime dialog; when permission was already held,
     * onWelcomeTimeout prompts for Bluetooth directly. The default only prompts to enable
     * Bluetooth.
     */
    protected void executeAfterPermissionGranted() {
        launchEnableBluetoothDialogIfNeed();
    }

    protected abstract Class getServiceClass();

    protected void doBindService() {
        doBindServiceImpl();
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. Any exception is rethrown
     * unchecked, and mIsBound is set only after bindService returns.
     */
    protected void doBindServiceImpl() {
        if (!mIsBound) {
            try {
                bindService(new Intent(this, getServiceClass()), mConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            mIsBound = true;
        }
    }

    /**
     * Starts the system enable-Bluetooth request only while Bluetooth is off; its result is
     * delivered with request code REQUEST_ENABLE_BT.
     */
    protected void launchEnableBluetoothDialogIfNeed() {
        if (!BluetoothUtils.isBluetoothEnabled(this)) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    private final static int REQUEST_ENABLE_BT = 0;

    /**
     * Static, so it holds no implicit reference to the activity; the activity to finish travels in
     * msg.obj instead.
     */
    private static class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_QUIT:
                    LogExt.d(TAG, "receive MSG_QUIT");
                    ((AbstractActivity)(msg.obj)).finish();
                    break;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back before the delay elapses cancels a pending auto-quit.
        mHandler.removeMessages(MSG_QUIT);
        mDeviceManager.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A negative value from getAutoQuitMinutes turns auto-quit off. With the default 5, the
        // delay is 5 * 60 * 1000 = 300000 ms; zero finishes as soon as the message is handled.
        if (getAutoQuitMinutes() >= 0) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_QUIT, this), getAutoQuitMinutes() * 60 * 1000);
        }
        mDeviceManager.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending quit so the handler never finishes an already destroyed activity and
        // releases the reference held in msg.obj.
        mHandler.removeMessages(MSG_QUIT);
        mDeviceManager.onDestroy();
        doUnbindService();
    }

    private void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    public DeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    protected int getAutoQuitMinutes() {
        return AUTO_QUIT_MINUTES;
    }
}
