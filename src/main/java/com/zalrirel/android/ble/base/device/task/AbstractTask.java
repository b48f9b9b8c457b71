/*
 * Holds the device, the callback and the optional next-task class that every task shares, so init
 * has to run before execute. getNextTask builds a new instance of the next class with its
 * no-argument constructor. It returns null when no class is set or when creating the instance
 * fails.
 */
package com.zalrirel.android.ble.base.device.task;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.util.LogExt;

public abstract class AbstractTask implements Task {

    protected BleDevice mDevice;
    protected Callback mTaskCallback;
    protected Class mNextTaskClass;

    @Override
    public void init(BleDevice device, Callback callback, Class nextTaskClass) {
        mDevice = device;
        mTaskCallback = callback;
        mNextTaskClass = nextTaskClass;
    }

    @Override
    public Task getNextTask() {
        if (mNextTaskClass != null) {
            try {
                return (Task) mNextTaskClass.newInstance();
            } catch (Exception e) {
                LogExt.e(getTag(), "", e);
            }
        }
        return null;
    }

    protected abstract String getTag();

}
