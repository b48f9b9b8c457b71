/*
 * Runs a device's tasks strictly one at a time: first a fixed chain of predefined tasks, then a
 * first-in, first-out queue of added tasks. The predefined chain maps each task class to the class
 * that follows it. start runs the first key, and each onDone asks the finished task for its
 * successor. When no successor remains, onPredefinedTasksOver fires and the queue drains. Incoming
 * GATT messages go to the running task first, and the handler is the callback of every task it
 * runs. The listener is used from start onward, so it has to be set before start.
 */
package com.zalrirel.android.ble.base.device.task;

import android.os.Message;

import com.zalrirel.android.ble.base.device.AbstractBleDevice;
import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.profile.base.CharacteristicData;
import com.zalrirel.android.util.Attachments;
import com.zalrirel.android.util.LogExt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTaskHandler implements TaskHandler, Task.Callback {

    protected BleDevice mDevice;
    // 使用LinkedHashMap保证插入的顺序
    protected LinkedHashMap<Class, Class> mPredefinedTaskMap;
    protected Listener mTaskHandlerListener;
    protected Task mTask;
    /**
     * Stays false while the predefined chain runs; queued tasks are held back until it becomes
     * true.
     */
    protected boolean mPredefinedTasksOver;
    protected ArrayList<Task> mTaskList;

    public AbstractTaskHandler(BleDevice device) {
        mPredefinedTaskMap = new LinkedHashMap<>();
        mTaskList = new ArrayList<>();
        mDevice = device;
        // getPredefinedTaskMap is called from this constructor, so a subclass override runs before
        // the subclass's own field initialisers.
        mPredefinedTaskMap.putAll(getPredefinedTaskMap());
    }

    /**
     * Returning an empty map makes start report the predefined stage done at once and go straight
     * to the queue.
     */
    protected Map<Class, Class> getPredefinedTaskMap() {
        return new LinkedHashMap<>();
    }

    @Override
    public void setListener(Listener listener) {
        mTaskHandlerListener = listener;
    }

    @Override
    public boolean isPredefinedTaskOver() {
        return mPredefinedTasksOver;
    }

    @Override
    public void start() {
        LogExt.v(getTag(), "start()");
        if (mPredefinedTaskMap.isEmpty()) {
            mPredefinedTasksOver = true;
            beforeFirePredefinedTasksOver();
            mTaskHandlerListener.onPredefinedTasksOver(Listener.Result.DONE);
            executeNormalTaskIfNeed();
        } else {
            mPredefinedTasksOver = false;
            // Only the first inserted key starts the chain; any other key runs only if it is
            // reached as some task's mapped successor.
            Class firstTaskClass = mPredefinedTaskMap.keySet().iterator().next();
            executePredefinedTask(firstTaskClass);
        }
    }

    private void executePredefinedTask(Class taskClass) {
        LogExt.v(getTag(), "executePredefinedTask(" + taskClass + ")");
        Class nextTaskClass = mPredefinedTaskMap.get(taskClass);
        Task task;
        try {
            task = (Task) taskClass.newInstance();
            executePredefinedTask(task, nextTaskClass);
        } catch (Exception e) {
            LogExt.e(getTag(), "", e);
        }
    }

    protected void executePredefinedTask(Task task, Class nextTaskClass) {
        LogExt.v(getTag(), "executePredefinedTask(" + task + ", " + nextTaskClass + ")");
        task.init(mDevice, this, nextTaskClass);
        mTask = task;
        task.execute();
    }

    @Override
    public boolean consumeMessage(Message msg) {
        if (mTask != null) {
            if (mTask.consumeMessage(msg)) {
                return true;
            }
        }

        // A change message that the running task does not claim is handed to the listener as a
        // notification and always counts as consumed.
        if (msg.what == AbstractBleDevice.MSG_ON_CHARACTERISTIC_CHANGED) {
            mTaskHandlerListener.handleNotification(this, (CharacteristicData)
                    ((Attachments) msg.obj).get("attachment.gatt.characteristic.data"));
            return true;
        }
        return false;
    }

    @Override
    public void stop() {
        LogExt.v(getTag(), "stop()");
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }

        // Queued tasks are dropped, but mPredefinedTasksOver is left unchanged.
        mTaskList.clear();
    }

    @Override
    public void onDone() {
        LogExt.v(getTag(), "onDone()");
        // The listener sees the finished task before mTask is replaced or cleared.
        mTaskHandlerListener.handleTaskOnDone(this, mTask);

        if (mPredefinedTasksOver) {
            mTask = null;
            executeNormalTaskIfNeed();
        } else {
            // Example: with the map {A→B, B→null}, A finishes and getNextTask returns a new B.
            // When B finishes, its next class is null, so the chain ends here.
            Task nextTask = mTask.getNextTask();
            if (nextTask != null) {
                executePredefinedTask(nextTask);
            } else {
                mTask = null;
                mPredefinedTasksOver = true;
                beforeFirePredefinedTasksOver();
                mTaskHandlerListener.onPredefinedTasksOver(Listener.Result.DONE);
                executeNormalTaskIfNeed();
            }
        }
    }

    protected void beforeFirePredefinedTasksOver() {
    }

    protected void executePredefinedTask(Task task) {
        LogExt.v(getTag(), "executePredefinedTask(" + task + ")");
        // The successor is looked up by the task's runtime class, so a task whose class is not a
        // key gets null and ends the chain after it.
        Class nextTaskClass = mPredefinedTaskMap.get(task.getClass());
        executePredefinedTask(task, nextTaskClass);
    }

    /**
     * Execute next {@link Task} if needed. It will be called by onDone() and
     * addTask(). If there is a task waiting for executing, it will be executed,
     * otherwise, nothing will be done.
     */
    protected void executeNormalTaskIfNeed() {
        LogExt.v(getTag(), "executeNormalTaskIfNeed()");
        if (mPredefinedTasksOver) {
            LogExt.v(getTag(), "mPredefinedTasksOver=" + mPredefinedTasksOver);
            // execute next task if there is no running task and last task has
            // been done
            if (mTask == null && mTaskList.size() > 0) {
                // Queued tasks run in insertion order and are given no next class, so they never
                // chain.
                mTask = mTaskList.remove(0);
                mTask.init(mDevice, this, null);
                if (!(mTask instanceof ReadRssiTask)) {
                    LogExt.d(getTag(), "execute " + mTask);
                }
                mTask.execute();
            } else if (mTask != null) {
                LogExt.v(getTag(), "there is one running task.");
            } else if (mTaskList.size() == 0) {
                LogExt.v(getTag(), "there is no tasks in the queue.");
            }
        }
    }

    @Override
    public void addTask(Task task) {
        if (!(task instanceof ReadRssiTask)) {
            LogExt.d(getTag(), "addTask(" + task + ")");
        }

        mTaskList.add(task);
        executeNormalTaskIfNeed();
    }

    @Override
    public void removeFirmwareUpdateTask() {
        LogExt.v(getTag(), "removeFirmwareUpdateTask()");
        Iterator<Task> iterator = mTaskList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() instanceof FirmwareUpdateTask) {
                iterator.remove();
            }
        }

        // A running firmware-update task is cancelled and cleared so that the next queued task can
        // start at once.
        if (mTask != null && mTask instanceof FirmwareUpdateTask) {
            mTask.cancel();
            mTask = null;
            executeNormalTaskIfNeed();
        }
    }

    protected void removeTasks(Task task) {
        List<Task> temp = new ArrayList<>();
        for (Task t : mTaskList) {
            // Removes every queued task of the same runtime class as task, except the one running
            // now; task itself does not need to be in the queue.
            if (t != mTask && task.getClass().equals(t.getClass())) {
                temp.add(t);
            }
        }
        mTaskList.removeAll(temp);
    }

    protected abstract String getTag();

}
