/*
 * Sets up process-wide state at app start. It initialises logging with the package name, the
 * version name and a flag that is the inverse of the DEBUG boolean resource, and it registers a
 * firmware-update helper. It also installs a default uncaught-exception handler that logs the
 * throwable and exits the process with status 1. Subclasses supply real update logic by overriding
 * getFirmwareUpdateHelper.
 */
package com.zalrirel.android.app.base.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.zalrirel.android.app.base.service.ble.FirmwareUpdateHelper;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.util.LogExt;

public class ApplicationMain extends Application {
    private static final String TAG = "ApplicationMain";

    @Override
    public void onCreate() {
        super.onCreate();
        initLog();
        initFirmwareUpdateHelper();
        try {
            // Replaces any earlier default handler, so after the log call only System.exit(1)
            // runs; if installing it fails, the failure is only logged.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    LogExt.d(TAG, "uncaughtException()", ex);
                    System.exit(1);
                }
            });
        } catch (Exception e) {
            LogExt.w(TAG, "", e);
        }
    }

    private void initLog() {
        try {
            LogExt.init(
                    getApplicationContext(),
                    getPackageName(),
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                    !getResources().getBoolean(R.bool.DEBUG)
            );
        } catch (PackageManager.NameNotFoundException e) {
            LogExt.e(TAG, "", e);
        }
    }

    private void initFirmwareUpdateHelper() {
        FirmwareUpdateHelper.init(getFirmwareUpdateHelper());
    }

    protected FirmwareUpdateHelper.Helper getFirmwareUpdateHelper() {
        // The default helper reports no update: both versions are -1.0, the file name is null and
        // forced updates are refused.
        return new FirmwareUpdateHelper.Helper() {
            @Override
            public float getLatestSoftwareVersion(BleDevice device) {
                return -1.0F;
            }

            @Override
            public float getLatestFirmwareVersion(BleDevice device) {
                return -1.0F;
            }

            @Override
            public boolean hasUpdate(BleDevice device) {
                return false;
            }

            @Override
            public String getLatestFirmwareFileName(BleDevice device) {
                return null;
            }

            @Override
            public boolean canForceUpdate(BleDevice device) {
                return false;
            }
        };
    }
}
