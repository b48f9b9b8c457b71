package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.BleDevice;

/**
 * <p>
 * Base interface of all tasks.
 * </p>
 * 
 * @see Callback
 * @see AbstractTask
 */
public interface Task {

    /**
     * Initialize the task.
     * Call this function before execute the task.
     * 
     * @param device
     *            the device to execute this task.
     * @param taskCallback
     *            the callback object.
     * @param nextTaskClass
     *            the task class to be executed after this one.
     * @see BleDevice
     * @see Callback
     * @see Task
     */
    public void init(BleDevice device, Callback taskCallback, Class nextTaskClass);

    /**
     * Execute the task. You should handle exceptions here.
     */
    public void execute();

    /**
     * Consume a message.
     * 
     * @param msg
     *            the message to be consumed.
     * @return true if the message is consumed.
     * @see Message
     * @see Callback
     */
    public boolean consumeMessage(Message msg);

    /**
     * Cancel the task.
     */
    public void cancel();

    /**
     * Get the next task to be executed after this one.
     * 
     * @return the next task to be executed after this one.
     */
    public Task getNextTask();

    /**
     * Define the callback methods when task completes or error.
     */
    public interface Callback {

        /**
         * Called when the task completes successfully.
         */
        public void onDone();

        /**
         * Called when any error occurs.
         * 
         * @param reason
         *            the reason.
         */
        public void onError(int reason);
    }
}
