/*
 * Scans for BLE devices by running the adapter's LE scan in repeated cycles on a private
 * HandlerThread, and reports each device whose advertised service UUIDs pass the filter list.
 * Public calls only post command messages, which the stopped, started and destroyed state objects
 * handle on that worker thread. While started, a scan runs for RESTART_INTERVAL seconds, is
 * stopped, and starts again STOP_INTERVAL seconds later, so with 6 and 2 one cycle lasts about 8
 * seconds. Scan results arrive through onLeScan, which reads the shared filter list and listener.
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

public class RestartableBleScanner extends StateMachine implements BleScanner,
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
    private List<UUID> mFilters = new ArrayList<UUID>();

    private State mStoppedState = new StoppedState();
    private State mStartedState = new StartedState();
    private State mDestroyedState = new DestroyedState();
    /**
     * The hex hash code tells log lines from separate scanner instances apart.
     */
    private final String TAG = "RestartableBleScanner("
            + Integer.toHexString(hashCode()) + ")";

    public RestartableBleScanner(Context context) {
        // The looper must exist before the superclass constructor runs, which is why a static
        // helper builds it rather than an instance method.
        super(RestartableBleScanner.getLooper());
        mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(context);
        // Starting in the stopped state means nothing scans until startScan is called.
        setState(mStoppedState);
    }

    /**
     * Each call starts a new thread, so every scanner owns its own worker thread; DestroyedState
     * ends it by quitting the looper.
     */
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
        // Only posts a message, so the scan has not yet started when this returns.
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
     * Callback for BluetoothAdapter.LeScanCallback
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Building the name and address string is skipped unless file logging is on, since this
        // runs for every scan result.
        if (needLog()) {
            LogExt.d(TAG, "onLeScan(" + device.getName() + "-" + device.getAddress() + ")");
        }

        try {
            List<UUID> uuids = BluetoothUtils.parseUUIDs(scanRecord);
            /* If no filters are set:
             * 1. only 1 service is the identifier (length of uuids == 1); notify by this UUID
             * 2. more than 1 services is the identifier (length of uuids > 1); notify by first UUID
             * 3. no service is the identifier (length of uuids == 0); no notification
             */
            if (mFilters.size() == 0 && uuids.size() > 0) {
                if (mListener != null) mListener.onDeviceScanned(device, uuids.get(0), rssi);
                return;
            }
            // Filters are tried in list order, so the first filter the device advertises decides
            // the reported UUID: with filters [A, B] and a device advertising [B, A], the listener
            // gets A. With filters set and no UUID in the record, nothing is reported.
            for (UUID filter : mFilters) {
                for (UUID uuid : uuids) {
                    // If one of the UUID of the device is in filters, notify with this UUID
                    if (uuid.equals(filter)) {
                        if (mListener != null) mListener.onDeviceScanned(device, filter, rssi);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // A failure while parsing the record or inside the listener is logged and swallowed
            // here.
            LogExt.e(TAG, "", e);
        }
    }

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
        // Appends without clearing the existing filters, unlike setFilter and setFilters.
        mFilters.addAll(filters);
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

        /**
         * Both intervals are in seconds and are multiplied by SECOND_IN_MILLIS when posted: a
         * restart fires 6 s after a successful start, and the pause or retry lasts 2 s.
         */
        private static final int STOP_INTERVAL = 2;
        private static final int RESTART_INTERVAL = STOP_INTERVAL * 3;

        /**
         * The flag lives on the single StartedState instance and survives between visits; both
         * ways out of this state stop the scan first, so it is false again on re-entry.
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
                // startScanInternal, which schedules the next restart, keeping the cycle going.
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
            if (needLog()) {
                LogExt.d(TAG, "startScanInternal()");
            }
            // The guard makes a duplicate MSG_START_INTERNAL a no-op instead of a second start
            // with the same callback.
            if (mScanStarted == false) {
                // If the adapter refuses to start, another attempt is posted after STOP_INTERVAL,
                // repeating until one succeeds or the state is left.
                if (mBluetoothAdapter.startLeScan(RestartableBleScanner.this)) {
                    if (needLog()) {
                        LogExt.d(TAG, "started");
                    }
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
            if (needLog()) {
                LogExt.d(TAG, "stopScanInternal");
            }
            // Stopping only a started scan lets stop, restart and destroy all call this without
            // checking first.
            if (mScanStarted == true) {
                mBluetoothAdapter.stopLeScan(RestartableBleScanner.this);
                if (needLog()) {
                    LogExt.d(TAG, "stopped");
                }
                mScanStarted = false;
            }
        }

        @Override
        public void leave() {
            // Dropping pending timers keeps a restart or retry posted during this visit from
            // acting on a later visit to the started state.
            mHandler.removeMessages(MSG_START_INTERNAL);
            mHandler.removeMessages(MSG_RESTART_INTERNAL);
        }
    }

    private class DestroyedState extends AbstractState {
        @Override
        public void enter() {
            // quitSafely handles messages already due and then ends the worker thread, so the
            // scanner cannot be started again.
            mHandler.getLooper().quitSafely();
        }

        /**
         * Every message is ignored once destroyed.
         */
        @Override
        public void handleMessage(Message message) {
        }

        @Override
        public void leave() {
        }
    }
}
