/*
 * Runs a BLE scan that stops and restarts itself in cycles, driven by a state machine on its own
 * HandlerThread. The public start, stop and destroy calls only post messages, so state changes and
 * scanner calls happen in order on that thread. StoppedState waits for a start. StartedState scans
 * for six seconds, stops, waits two seconds and scans again until it is stopped or destroyed.
 * DestroyedState quits the looper.
 */
package com.zalrirel.android.ble.base.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.zalrirel.android.ble.base.util.BluetoothUtils;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.statemachine.AbstractState;
import com.zalrirel.android.util.statemachine.State;
import com.zalrirel.android.util.statemachine.StateMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NewRestartableBleScanner
        extends StateMachine implements BleScanner {
    /**
     * Public codes start at 100, and StartedState's internal codes use 110 and 111, so the two
     * sets never collide.
     */
    private static final int MSG_START_INDEX = 100;
    private static final int MSG_START_SCAN = MSG_START_INDEX;
    private static final int MSG_STOP_SCAN = MSG_START_INDEX + 1;
    private static final int MSG_DESTROY = MSG_START_INDEX + 2;

    /**
     * Each state is created once and reused across every start/stop cycle.
     */
    private State mStoppedState = new StoppedState();
    private State mStartedState = new StartedState();
    private State mDestroyedState = new DestroyedState();

    private final BluetoothAdapter mBluetoothAdapter;

    protected List<UUID> mFilters = new ArrayList<>();
    private final ScanSettings mScanSettings =
            new ScanSettings.Builder().setReportDelay(0L).setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
    private BluetoothLeScanner mBluetoothLeScanner;
    protected BleScanner.Listener mListener;
    private NewBleScanner.Listener2 mListener2;

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The BleScanner listener takes precedence, and Listener2 receives results only while
            // no BleScanner listener is set.
            if (mListener != null)
                mListener.onDeviceScanned(result.getDevice(), null, result.getRssi());
            else if (mListener2 != null)
                mListener2.onScanned(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (mListener != null) {
                for (ScanResult result : results)
                    mListener.onDeviceScanned(result.getDevice(), null, result.getRssi());
            } else if (mListener2 != null) {
                for (ScanResult result : results)
                    mListener2.onScanned(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged. The state and mScanStarted are left as they are, so the
            // next restart still calls stopScan.
            LogExt.e(TAG, "onScanFailed(" + errorCode + ")");
        }
    };

    /**
     * The identity-hash suffix tells instances apart in logs, for example
     * NewRestartableBleScanner(1a2b3c).
     */
    private final String TAG =
            "NewRestartableBleScanner" +
                    "(" + Integer.toHexString(hashCode()) + ")";

    /**
     * Each call starts a new HandlerThread, so each scanner gets its own thread, which ends only
     * when DestroyedState quits the looper.
     */
    private static Looper getLooper() {
        HandlerThread handlerThread = new HandlerThread("NewRestartableBleScanner");
        handlerThread.start();
        return handlerThread.getLooper();
    }

    public NewRestartableBleScanner(Context context) {
        super(getLooper());

        mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context);
        setState(mStoppedState);
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setListener(NewBleScanner.Listener2 listener) {
        mListener2 = listener;
    }

    @Override
    public void startScan() {
        LogExt.d(TAG, "startScan()");
        // Only posts a message, so this returns before the transition happens on the handler
        // thread.
        mHandler.sendEmptyMessage(MSG_START_SCAN);
    }

    @Override
    public void stopScan() {
        LogExt.d(TAG, "stopScan()");
        mHandler.sendEmptyMessage(MSG_STOP_SCAN);
    }

    @Override
    public void destroy() {
        LogExt.d(TAG, "destroy()");
        mHandler.sendEmptyMessage(MSG_DESTROY);
    }

    @Override
    protected boolean needLog() {
        return LogExt.isLogToFileEnabled();
    }

    /**
     * Filters are read only when startScanInternal builds its ScanFilter list, so a change made
     * during a scan takes effect at the next restart in the cycle.
     */
    @Override
    public void setFilter(UUID filter) {
        mFilters.clear();
        mFilters.add(filter);
    }

    @Override
    public void setFilters(List<UUID> filters) {
        mFilters.clear();
        mFilters.addAll(filters);
    }

    @Override
    public void addFilter(List<UUID> filters) {
        mFilters.addAll(filters);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Asks the adapter again until it returns a non-null scanner, since the adapter can return
     * null, for example while Bluetooth is off. startScanInternal handles the null case.
     */
    private BluetoothLeScanner getBluetoothScanner() {
        if (mBluetoothLeScanner == null)
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        return mBluetoothLeScanner;
    }

    private class StoppedState extends AbstractState {
        @Override
        public void enter() {
        }

        @Override
        public void handleMessage(Message msg) {
            // A stop request while already stopped matches no case and is ignored.
            switch (msg.what) {
                case MSG_START_SCAN:
                    setState(mStartedState);
                    break;
                case MSG_DESTROY:
                    setState(mDestroyedState);
                    break;
            }
        }
    }

    private class DestroyedState extends AbstractState {
        @Override
        public void enter() {
            // After quitSafely the handler thread ends, so this scanner cannot be started again.
            mHandler.getLooper().quitSafely();
        }

        @Override
        public void handleMessage(Message msg) {
        }

        @Override
        public void leave() {
        }
    }

    // Scans for RESTART_INTERVAL seconds, pauses for STOP_INTERVAL seconds, then scans again
    private class StartedState extends AbstractState {
        private static final int MSG_START_INTERNAL = 110;
        private static final int MSG_RESTART_INTERNAL = 111;
        /**
         * Both intervals are in seconds and multiplied by 1000 for the handler. One cycle is 6 s
         * of scanning plus 2 s of pause, so a new scan begins about every 8 s.
         */
        private static final int RESTART_INTERVAL = 6;
        private static final int STOP_INTERVAL = 2;

        private boolean mScanStarted = false;

        @Override
        public void enter() {
            mHandler.sendEmptyMessage(MSG_START_INTERNAL);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A repeated startScan while already started is ignored and does not reset the
                // cycle.
                case MSG_START_SCAN:
                    break;
                case MSG_START_INTERNAL:
                    startScanInternal();
                    break;
                case MSG_RESTART_INTERNAL:
                    stopScanInternal();
                    mHandler.sendEmptyMessageDelayed(MSG_START_INTERNAL,
                            STOP_INTERVAL * 1000);
                    break;
                case MSG_STOP_SCAN:
                    stopScanInternal();
                    setState(mStoppedState);
                    break;
                case MSG_DESTROY:
                    stopScanInternal();
                    setState(mDestroyedState);
                    break;
                default:
                    throw new RuntimeException();
            }
        }

        @Override
        public void leave() {
            // Removing the pending internal messages stops a delayed start or restart from firing
            // after a stop or destroy.
            mHandler.removeMessages(MSG_START_INTERNAL);
            mHandler.removeMessages(MSG_RESTART_INTERNAL);
        }

        private void startScanInternal() {
            if (needLog())
                LogExt.d(TAG, "startScanInternal()");
            // An extra MSG_START_INTERNAL while a scan is running does nothing, so it cannot start
            // a second scan or schedule a second restart.
            if (!mScanStarted) {
                List<ScanFilter> filterList = new ArrayList<>();
                for (UUID filter : mFilters) {
                    filterList.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(filter)).build());
                }
                BluetoothLeScanner scanner = getBluetoothScanner();
                // A missing scanner and an IllegalStateException from startScan are handled the
                // same way. The code logs the error, retries after STOP_INTERVAL (2 s) and leaves
                // mScanStarted false, so no restart is scheduled.
                try {
                    if (scanner == null)
                        throw new IllegalStateException("scanner unavailable");
                    scanner.startScan(filterList, mScanSettings, mScanCallback);
                } catch (IllegalStateException e) {
                    LogExt.e(TAG, "startScanInternal failed: " + e);
                    mHandler.sendEmptyMessageDelayed(MSG_START_INTERNAL,
                            STOP_INTERVAL * 1000);
                    return;
                }

                mScanStarted = true;
                // Ends this scan window 6 s later, and that step then schedules the next start.
                mHandler.sendEmptyMessageDelayed(MSG_RESTART_INTERNAL,
                        RESTART_INTERVAL * 1000);
            }
        }

        private void stopScanInternal() {
            if (needLog())
                LogExt.d(TAG, "stopScanInternal");
            if (mScanStarted) {
                // The field is non-null here because mScanStarted becomes true only after
                // getBluetoothScanner has returned a scanner.
                mBluetoothLeScanner.stopScan(mScanCallback);
                if (needLog())
                    LogExt.d(TAG, "stopped");
                mScanStarted = false;
            }
        }
    }
}
