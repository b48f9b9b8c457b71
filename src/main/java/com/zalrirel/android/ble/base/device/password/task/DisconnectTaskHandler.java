/*
 * Handles a disconnect by registering DisconnectTask as its single predefined task and passing
 * messages to whatever task is current. A failed disconnect is only logged and then treated as
 * finished, so the caller always sees completion.
 */
package com.zalrirel.android.ble.base.device.password.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractTaskHandler;
import com.zalrirel.android.ble.base.device.task.DisconnectTask;
import com.zalrirel.android.util.LogExt;

import java.util.LinkedHashMap;
import java.util.Map;

public class DisconnectTaskHandler extends AbstractTaskHandler {
    private static final String TAG = "DisconnectTaskHandler";

    public DisconnectTaskHandler(BleDevice device) {
        super(device);
    }

    @Override
    protected Map<Class, Class> getPredefinedTaskMap() {
        // LinkedHashMap keeps insertion order; the null value pairs DisconnectTask with no second
        // class.
        LinkedHashMap<Class, Class> classes = new LinkedHashMap<>();
        classes.put(DisconnectTask.class, null);
        return classes;
    }

    @Override
    public boolean consumeMessage(Message msg) {
        // Returns false when no task is running, so the message is left for other handlers.
        return mTask != null && mTask.consumeMessage(msg);
    }

    /**
     * 断开连接出错只能打日志，然后调用{@link #onDone()}
     * */
    @Override
    public void onError(int code) {
        LogExt.d(TAG, "onError(" + code + ")");
        onDone();
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
