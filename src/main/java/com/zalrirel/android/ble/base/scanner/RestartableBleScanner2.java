/*
 * Scans for BLE devices on a private HandlerThread, restarting the adapter's LE scan in cycles,
 * and reports only devices whose advertised service UUID set equals one of the stored filter sets.
 * Public calls post command messages that the stopped, started and destroyed states handle on the
 * worker thread. While started, a scan runs for RESTART_INTERVAL seconds, stops, and begins again
 * STOP_INTERVAL seconds later, so with 3 and 2 a cycle lasts about 5 seconds. The adapter is
 * fetched at each start rather than in the constructor.
 */
package com.zalrirel.android.ble.base.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;

import com.zalrirel.android.ble.base.util.BluetoothUtils;
import com.zalrirel.android.util.LogExt;
import com.zalrirel.android.util.statemachine.AbstractState;
import com.zalrirel.android.util.statemachine.State;
import com.zalrirel.android.util.statemachine.StateMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RestartableBleScanner2 extends StateMachine implements BleScanner,
        BluetoothAdapter.LeScanCallback {

    /**
     * Public command codes start at 100 and StartedState's internal codes at 110, so each state's
     * switch can tell every message apart.
     */
    private static final int MSG_START_INDEX = 100;
    private static final int MSG_START_SCAN  = MSG_START_INDEX + 0;
    private static final int MSG_STOP_SCAN   = MSG_START_INDEX + 1;
    private static final int MSG_DESTROY     = MSG_START_INDEX + 2;

    private BleScanner.Listener mListener;
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    /**
     * Each inner list is one complete set of service UUIDs a device must advertise; with no sets
     * stored, no device is ever reported.
     */
    private List<List<UUID>> mFilters = new ArrayList<List<UUID>>();

    private State mStoppedState = new StoppedState();
    private State mStartedState = new StartedState();
    private State mDestroyedState = new DestroyedState();
    private final String TAG = "RestartableBleScanner("
            + Integer.toHexString(hashCode()) + ")";

    public RestartableBleScanner2(Context context) {
        // The looper must exist before the superclass constructor runs, hence the static helper;
        // each scanner gets its own new worker thread.
        super(RestartableBleScanner2.getLooper());
        mContext = context;
        setState(mStoppedState);
    }

    private static Looper getLooper() {
        HandlerThread workingThread = new HandlerThread("RestartableBleScanner");
        workingThread.start();
        return workingThread.getLooper();
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void startScan() {
        LogExt.d(TAG, "startScan()");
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

    /**
     * Callback for BluetoothAdapter.LeScanCallback
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Logs every scan result without checking the file-logging switch.
        LogExt.d(TAG, "onLeScan(" + device.getName() + "-" + device.getAddress() + ")");

        try {
            List<UUID> uuids = BluetoothUtils.parseUUIDs(scanRecord);
            // Sets are tried in order and the first exact match wins; the listener then gets the
            // device's first advertised UUID, not a filter entry.
            for (List<UUID> filter : mFilters) {
                // Compare uuids and uuidFilter, note that they should be *exactly* the same
                // to match a device
                boolean match = isSame(filter, uuids);
                if (match) {
                    if (mListener != null) mListener.onDeviceScanned(device, uuids.get(0), rssi);
                    return;
                }
            }
        } catch (Exception e) {
            // A failure while parsing the record or inside the listener is logged and swallowed
            // here.
            LogExt.e(TAG, "", e);
        }
    }

    /**
     * Sizes must be equal and each filter UUID must appear among the device's UUIDs; order is
     * ignored, so filter [A, B] matches a device advertising [B, A] but not one advertising [A, B,
     * C].
     */
    private boolean isSame(List<UUID> filter, List<UUID> uuids) {
        if (filter.size() != uuids.size()) {
            return false;
        }

        for (UUID filterUuid : filter) {
            boolean found = false;
            for (UUID uuid : uuids) {
                if (uuid.equals(filterUuid)) {
                    found = true;
                    break;
                }
            }
            if (found == false) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setFilter(UUID filter) {
        mFilters.clear();
        // Wraps the single UUID as a one-element set, so only devices advertising exactly that one
        // service match.
        List<UUID> uuidFilter = new ArrayList<UUID>();
        uuidFilter.add(filter);
        mFilters.add(uuidFilter);
    }

    @Override
    public void setFilters(List<UUID> filters) {
        mFilters.clear();
        // The caller's list itself becomes the only filter set, so later changes the caller makes
        // to that list change what matches.
        mFilters.add(filters);
    }

    @Override
    public void addFilter(List<UUID> filters) {
        // Adds one more alternative set and keeps the existing ones.
        mFilters.add(filters);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    private class StoppedState extends AbstractState {
        @Override
        public void enter() {
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case MSG_START_SCAN:
                // Any other message, including a repeated stop, is ignored here.
                setState(mStartedState);
                break;
            case MSG_DESTROY:
                setState(mDestroyedState);
                break;
            default:
                break;
            }
        }
    }

    private class StartedState extends AbstractState {
        private static final int MSG_START_INTERNAL = MSG_START_INDEX + 10;
        private static final int MSG_RESTART_INTERNAL = MSG_START_INDEX + 11;

        private static final int STOP_INTERVAL = 2;
        /**
         * In seconds: a restart fires 3 s after a successful start, and the pause or retry lasts 2
         * s.
         */
        private static final int RESTART_INTERVAL = STOP_INTERVAL + 1;

        /**
         * Lives on the single StartedState instance; both exits stop the scan first, so it is
         * false again on re-entry.
         */
        private boolean mScanStarted = false;

        @Override
        public void enter() {
            mHandler.sendEmptyMessage(MSG_START_INTERNAL);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case MSG_START_SCAN:
                // Already scanning, so a repeated startScan is ignored.
                break;
            case MSG_START_INTERNAL:
                startScanInternal();
                break;
            case MSG_STOP_SCAN:
                stopScanInternal();
                setState(mStoppedState);
                break;
            case MSG_RESTART_INTERNAL:
                // The restart timer stops the scan, then this delayed start runs
                // startScanInternal, which schedules the next restart.
                stopScanInternal();
                // When stopped, wait for a while and start scanning again
                mHandler.sendEmptyMessageDelayed(
                        MSG_START_INTERNAL, STOP_INTERVAL * DateUtils.SECOND_IN_MILLIS);
                break;
            case MSG_DESTROY:
                stopScanInternal();
                setState(mDestroyedState);
                break;
            default:
                throw new RuntimeException();
            }
        }

        private void startScanInternal() {
            LogExt.d(TAG, "startScanInternal()");
            if (mScanStarted == false) {
                // A fresh adapter is fetched on every attempt; stopScanInternal later stops on
                // this same adapter because the flag is set only after it started.
                mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(mContext);
                // If the adapter refuses, another attempt is posted after STOP_INTERVAL, repeating
                // until one succeeds or the state is left.
                if (mBluetoothAdapter.startLeScan(RestartableBleScanner2.this)) {
                    LogExt.d(TAG, "started");
                    mScanStarted = true;
                    // When started, setup a timer to restart scanning after a while
                    mHandler.sendEmptyMessageDelayed(
                            MSG_RESTART_INTERNAL, RESTART_INTERVAL * DateUtils.SECOND_IN_MILLIS);
                } else {
                    // Do retry after a while
                    mHandler.sendEmptyMessageDelayed(
                            MSG_START_INTERNAL, STOP_INTERVAL * DateUtils.SECOND_IN_MILLIS);
                }
            }
        }

        private void stopScanInternal() {
            LogExt.d(TAG, "stopScanInternal");
            // Stopping only a started scan lets stop, restart and destroy all call this without
            // checking first.
            if (mScanStarted == true) {
                mBluetoothAdapter.stopLeScan(RestartableBleScanner2.this);
                LogExt.d(TAG, "stopped");
                mScanStarted = false;
            }
        }

        @Override
        public void leave() {
            // Dropping pending timers keeps one visit's restart or retry from acting on a later
            // visit.
            mHandler.removeMessages(MSG_START_INTERNAL);
            mHandler.removeMessages(MSG_RESTART_INTERNAL);
        }
    }

    private class DestroyedState extends AbstractState {
        @Override
        public void enter() {
            // quitSafely handles messages already due and then ends the worker thread; the scanner
            // cannot start again.
            mHandler.getLooper().quitSafely();
        }

        @Override
        public void handleMessage(Message message) {
        }

        @Override
        public void leave() {
        }
    }
}
