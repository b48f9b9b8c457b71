/*
 * Builds the chain of tasks that runs while a password-protected device connects, and maps their
 * failures to device errors. Each map entry names the default task that follows a task class. A
 * connection runs remove bond, connect, discover and check feature state, then goes straight to
 * security-level recovery. When a task redirects it, the chain instead runs bond, check password
 * and create or verify password, and then recovers the security level and reads the name.
 * Subclasses extend the chain through getAdditionalPredefinedTaskMap, whose first key is hooked in
 * after ReadNameTask.
 */
package com.zalrirel.android.ble.base.device.password.task;

import com.zalrirel.android.ble.base.device.BleDevice;
import com.zalrirel.android.ble.base.device.task.AbstractTaskHandler;
import com.zalrirel.android.ble.base.device.task.ConnectTask;
import com.zalrirel.android.ble.base.device.task.DiscoverTask2;
import com.zalrirel.android.ble.base.device.task.RemoveBondTask;
import com.zalrirel.android.ble.base.device.task.TaskHandler;

import java.util.LinkedHashMap;

public abstract class AbstractConnectingTaskHandler extends AbstractTaskHandler {

    public AbstractConnectingTaskHandler(BleDevice device) {
        super(device);
    }

    @Override
    protected LinkedHashMap<Class, Class> getPredefinedTaskMap() {
        LinkedHashMap<Class, Class> additionalMap = getAdditionalPredefinedTaskMap();
        // The first additional task follows ReadNameTask
        Class additionalStartTask =
                additionalMap.isEmpty() ? null : additionalMap.keySet().iterator().next();
        // LinkedHashMap keeps insertion order. CheckPasswordTask has no entry because it picks
        // VerifyPasswordTask or CreatePasswordTask itself through getNextTask.
        LinkedHashMap<Class, Class> map = new LinkedHashMap<Class, Class>();
        map.put(RemoveBondTask.class, ConnectTask.class);
        map.put(ConnectTask.class, DiscoverTask2.class);
        map.put(DiscoverTask2.class, CheckFeatureStateTask.class);
        map.put(CheckFeatureStateTask.class, RecoverSecurityLevelIfNeedTask.class);
        map.put(CreateBondTask2.class, CheckPasswordTask.class);
        map.put(CreatePasswordTask.class, RecoverSecurityLevelIfNeedTask.class);
        map.put(VerifyPasswordTask.class, RecoverSecurityLevelIfNeedTask.class);
        map.put(RecoverSecurityLevelIfNeedTask.class, ReadNameTask.class);
        // Example: an additional map {A=B} yields ReadNameTask to A, then A to B; an empty one
        // leaves ReadNameTask mapped to null.
        map.put(ReadNameTask.class, additionalStartTask);
        map.putAll(additionalMap);
        return map;
    }

    /**
     * The default adds nothing; subclasses return their own ordered map of extra task pairs.
     */
    protected LinkedHashMap<Class, Class> getAdditionalPredefinedTaskMap() {
        return new LinkedHashMap<Class, Class>();
    }

    @Override
    public void onError(int error) {
        mTaskHandlerListener.handleTaskOnError(this, mTask, error);
        TaskHandler.Listener.Result ret = TaskHandler.Listener.Result.ERROR;
        switch (error) {
            // Fully qualified TaskError names refer to the base task package's class, while bare
            // names resolve to this package's TaskError.
            case com.zalrirel.android.ble.base.device.task.TaskError.REMOVE_BOND_FAIL:
                mDevice.notifyError(BleDevice.Error.REMOVE_BOND_FAIL, true);
                mTaskHandlerListener.onPredefinedTasksOver(ret);
                break;
            case com.zalrirel.android.ble.base.device.task.TaskError.CREATE_BOND_FAIL:
            case com.zalrirel.android.ble.base.device.task.TaskError.SERVICE_COMPATIBILITY_ERROR:
            case TaskError.CREATE_PASSWORD_FAIL_PARTIALLY:
            case TaskError.CREATE_BOND_FAIL_BUT_REQUEST_REDUCE_SECURITY_LEVEL:
                mTaskHandlerListener.onPredefinedTasksOver(ret);
                break;
            // Password creation and verification failures neither notify the device nor end the
            // predefined tasks. The current task is left to make another attempt, as
            // CreatePasswordTask does by waiting for new input.
            case TaskError.CREATE_PASSWORD_FAIL:
            case TaskError.VERIFY_PASSWORD_FAIL:
            case TaskError.VERIFY_PASSWORD_OLD_PASSWORD_ERROR:
                break;
            // Any error not listed above is surfaced to the device as a connection failure.
            default:
                mDevice.notifyError(BleDevice.Error.CONNECT_FAIL, true);
                mTaskHandlerListener.onPredefinedTasksOver(ret);
                break;
        }
    }
}
