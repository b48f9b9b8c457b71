package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

import com.zalrirel.android.ble.base.profile.base.CharacteristicData;

/**
 * Runs queued tasks in order and reports each task's outcome, plus incoming notifications, to a
 * single listener.
 */
public interface TaskHandler {
    interface Listener {
        /**
         * Overall outcome of the predefined task sequence, passed to onPredefinedTasksOver.
         */
        enum Result {
            DONE,
            ERROR,
        }

        void handleTaskOnDone(TaskHandler taskHandler, Task task);

        /**
         * errorCode is one of the TaskError constants when the failing task supplies its own.
         */
        void handleTaskOnError(TaskHandler taskHandler, Task task, int errorCode);

        /**
         * Delivers a characteristic notification received while tasks are being handled.
         */
        void handleNotification(TaskHandler taskHandler, CharacteristicData value);

        void onPredefinedTasksOver(Listener.Result result);
    }

    /**
     * Appends the task to the queue; queued tasks run only after start is called.
     */
    void addTask(Task task);

    /**
     * Start to execute the tasks in queue.
     */
    void start();

    void removeFirmwareUpdateTask();

    /**
     * Offers a message to the handler; returns whether it was consumed.
     */
    boolean consumeMessage(Message msg);

    /**
     * To stop the handler from continuing tasks.
     */
    void stop();

    /**
     * Check if predefined tasks are over.
     */
    boolean isPredefinedTaskOver();

    void setListener(Listener listener);
}
